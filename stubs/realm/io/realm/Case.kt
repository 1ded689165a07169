// Stand-in for Realm, written for this project: Realm's native core does not load on a desktop JVM.
package io.realm

/** How string conditions of a query compare text. */
enum class Case {
    SENSITIVE,
    INSENSITIVE
}
