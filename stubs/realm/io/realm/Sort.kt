// Stand-in for Realm, written for this project: Realm's native core does not load on a desktop JVM.
package io.realm

/** Order of RealmResults.sort; null values come first in ascending order. */
enum class Sort {
    ASCENDING,
    DESCENDING
}
