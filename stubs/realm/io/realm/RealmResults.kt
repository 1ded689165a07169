// Stand-in for Realm, written for this project: Realm's native core does not load on a desktop JVM.
package io.realm

/** The stored instances a query found, in store order until sorted. */
class RealmResults<E : RealmObject> internal constructor(private val items: MutableList<E>) : AbstractList<E>() {

    override val size: Int
        get() = items.size

    override fun get(index: Int): E = items[index]

    /** Returns new results ordered by the field's values; the sort is stable. */
    fun sort(fieldName: String, sortOrder: Sort = Sort.ASCENDING): RealmResults<E> {
        // Empty results skip the field-name check; Realm validates it regardless.
        if (items.isEmpty()) {
            return RealmResults(ArrayList(items))
        }
        val field = RealmStore.field(items[0].javaClass, fieldName)
        @Suppress("UNCHECKED_CAST")
        val comparator = Comparator<E> { a, b ->
            compareValues(field.get(a) as Comparable<Any>?, field.get(b) as Comparable<Any>?)
        }
        val sorted = items.sortedWith(if (sortOrder == Sort.ASCENDING) comparator else comparator.reversed())
        return RealmResults(sorted.toMutableList())
    }

    /** Deletes every object of these results from its store; must run inside a transaction. */
    fun deleteAllFromRealm(): Boolean {
        for (item in items) {
            if (item.isValid) {
                item.deleteFromRealm()
            }
        }
        val deleted = items.isNotEmpty()
        items.clear()
        return deleted
    }
}
