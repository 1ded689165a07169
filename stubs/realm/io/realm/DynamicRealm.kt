// Stand-in for Realm, written for this project: Realm's native core does not load on a desktop JVM.
package io.realm

/** What a migration works on: the schema recorded in the file being opened. */
class DynamicRealm internal constructor(val schema: RealmSchema)
