// Stand-in for Realm, written for this project: Realm's native core does not load on a desktop JVM.
package io.realm

import android.content.Context
import java.io.File

/**
 * A handle on the default configuration's store. Every handle shares one store, so closing a
 * handle releases nothing; each committed transaction writes the whole store to its file.
 */
class Realm private constructor(private val store: RealmStore) {

    /** Runs the block as one write and saves on return; a block that throws is rolled back to the file. */
    fun executeTransaction(transaction: (Realm) -> Unit) {
        synchronized(store) {
            check(!store.inTransaction) { "A transaction is already running on this Realm" }
            store.inTransaction = true
            try {
                transaction(this)
                store.save()
            } catch (e: Throwable) {
                store.reload()
                throw e
            } finally {
                store.inTransaction = false
            }
        }
    }

    /** Stores a copy of the object, replacing the one with the same primary key, and returns the stored copy. */
    fun <E : RealmObject> copyToRealmOrUpdate(`object`: E): E = store.put(`object`)

    fun <E : RealmObject> copyToRealmOrUpdate(objects: Iterable<E>): List<E> = objects.map { store.put(it) }

    /** Removes every stored object of the class. */
    fun delete(clazz: Class<out RealmObject>) = store.clear(clazz)

    /** Removes every stored object of every class; the schema stays. */
    fun deleteAll() = store.clearAll()

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(store, clazz)

    /** A detached copy: later writes to the store do not change it, nor does changing it change the store. */
    fun <E : RealmObject> copyFromRealm(`object`: E): E = RealmStore.copyOf(`object`)

    fun <E : RealmObject> copyFromRealm(objects: Iterable<E>): List<E> = objects.map { RealmStore.copyOf(it) }

    /**
     * Empty here; a real Realm handle is unusable after close, and using it then throws
     * IllegalStateException.
     */
    fun close() {
    }

    companion object {
        private var filesDir: File? = null
        private var configuration = RealmConfiguration.Builder().build()
        private var store: RealmStore? = null

        /** Files are kept in the context's files dir. */
        @JvmStatic
        fun init(context: Context) = synchronized(this) {
            filesDir = context.filesDir
            store = null
        }

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) = synchronized(this) {
            this.configuration = configuration
            store = null
        }

        /**
         * Opens the configured file on first use after init or a new configuration, migrating it
         * when its stored schema version is lower.
         */
        @JvmStatic
        fun getDefaultInstance(): Realm = synchronized(this) {
            val dir = filesDir ?: throw IllegalStateException("Call Realm.init(context) before opening a Realm")
            val opened = store ?: RealmStore.open(File(dir, configuration.name), configuration)
            store = opened
            Realm(opened)
        }
    }
}
