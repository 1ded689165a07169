// Stand-in for Realm, written for this project: Realm's native core does not load on a desktop JVM.
package io.realm

/**
 * Run when a file is opened whose stored schema version is below the configuration's; the new
 * version is stored once it returns.
 */
interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}
