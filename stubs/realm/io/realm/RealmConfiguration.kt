// Stand-in for Realm, written for this project: Realm's native core does not load on a desktop JVM.
package io.realm

/** Which file in the app's files dir holds the data, at which schema version, and how to migrate it. */
class RealmConfiguration private constructor(
    internal val name: String,
    internal val schemaVersion: Long,
    internal val migration: RealmMigration?
) {
    class Builder {
        private var name = "default.realm"
        private var schemaVersion = 0L
        private var migration: RealmMigration? = null

        fun name(name: String): Builder {
            this.name = name
            return this
        }

        /** Takes an Int or a Long. */
        fun schemaVersion(schemaVersion: Number): Builder {
            // Negative versions are accepted here, unlike Realm's builder, which throws.
            this.schemaVersion = schemaVersion.toLong()
            return this
        }

        fun migration(migration: RealmMigration): Builder {
            this.migration = migration
            return this
        }

        fun build(): RealmConfiguration = RealmConfiguration(name, schemaVersion, migration)
    }
}
