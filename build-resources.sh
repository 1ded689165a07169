#!/bin/sh
# Unpacks the support library and Volley AARs, runs aapt over the app's and their resources
# (R classes for the app and each library package), and writes Robolectric's test config.
set -e
base=$(cd "$(dirname "$0")" && pwd)
t="$base/target"
rm -rf "$t/aar" "$t/aarcls" "$t/r"
mkdir -p "$t/aar" "$t/aarcls" "$t/r" "$t/classes" "$t/test-classes/com/android/tools"
res=""
pkgs=""
for a in "$t"/dependency/*.aar; do
    d="$t/aar/$(basename "$a" .aar)"
    mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/aarcls"
    [ -d "$d/res" ] && res="$res -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    pkgs="$pkgs $p"
done
rm -rf "$t/aarcls/META-INF"
cp -r "$t/aarcls/." "$t/classes/"
extra=$(echo $pkgs | tr ' ' '\n' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/r" -F "$t/resources.ap_" --extra-packages "$extra"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.ralviria.ctrain_android
PROPS
