// Stand-in for Realm, written for this project: Realm's native core does not load on a desktop JVM.
package io.realm

/**
 * Base of the stored model classes. An object found through a query is the stored instance itself
 * (managed), so fields set on it inside a transaction are saved when the transaction commits.
 */
abstract class RealmObject {
    /** The store holding this instance; null for new objects and detached copies. */
    @Transient
    internal var store: RealmStore? = null

    /** True only while this instance is stored; detached copies and deleted objects are not valid. */
    val isValid: Boolean
        get() = store != null

    fun deleteFromRealm() {
        val store = store ?: throw IllegalStateException("Object is not managed by a Realm or was already deleted")
        store.remove(this)
    }
}
