// Stand-in for Realm, written for this project: Realm's native core does not load on a desktop JVM.
package io.realm

/** A plain list; deleteAllFromRealm removes its stored elements from their store and empties it. */
class RealmList<E> : ArrayList<E>() {
    /**
     * Never throws for an unmanaged list, unlike Realm.
     */
    fun deleteAllFromRealm() {
        for (element in this) {
            if (element is RealmObject && element.isValid) {
                element.deleteFromRealm()
            }
        }
        clear()
    }
}
