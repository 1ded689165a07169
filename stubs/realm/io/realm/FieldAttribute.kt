// Stand-in for Realm, written for this project: Realm's native core does not load on a desktop JVM.
package io.realm

/** Attributes a migration can give a field it adds. */
enum class FieldAttribute {
    /**
     * Realm also offers INDEXED and REQUIRED; this stub has only PRIMARY_KEY.
     */
    PRIMARY_KEY
}
