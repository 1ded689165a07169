// Stand-in for Realm, written for this project: Realm's native core does not load on a desktop JVM.
package io.realm

import java.lang.reflect.Field

/** Conditions on the stored objects of one class; every condition must hold. */
class RealmQuery<E : RealmObject> internal constructor(private val store: RealmStore, private val clazz: Class<E>) {
    private val conditions = ArrayList<(E) -> Boolean>()

    fun equalTo(fieldName: String, value: String?, casing: Case = Case.SENSITIVE): RealmQuery<E> {
        val field = stringField(fieldName)
        conditions.add { sameText(field.get(it) as String?, value, casing) }
        return this
    }

    fun equalTo(fieldName: String, value: Boolean?): RealmQuery<E> {
        val field = RealmStore.field(clazz, fieldName)
        require(field.type == Boolean::class.javaPrimitiveType || field.type == Boolean::class.javaObjectType) {
            "Field '$fieldName' of ${clazz.simpleName} is not a Boolean"
        }
        conditions.add { field.get(it) == value }
        return this
    }

    fun notEqualTo(fieldName: String, value: String?, casing: Case = Case.SENSITIVE): RealmQuery<E> {
        val field = stringField(fieldName)
        conditions.add { !sameText(field.get(it) as String?, value, casing) }
        return this
    }

    /** Matches objects whose field equals one of the values; no values match nothing. */
    fun `in`(fieldName: String, values: Array<out String?>, casing: Case = Case.SENSITIVE): RealmQuery<E> {
        val field = stringField(fieldName)
        conditions.add { o -> values.any { sameText(field.get(o) as String?, it, casing) } }
        return this
    }

    /** Matches objects whose String field is neither null nor "". */
    fun isNotEmpty(fieldName: String): RealmQuery<E> {
        val field = stringField(fieldName)
        conditions.add { !(field.get(it) as String?).isNullOrEmpty() }
        return this
    }

    /**
     * A snapshot; Realm's results update live as data changes.
     */
    fun findAll(): RealmResults<E> =
        RealmResults(store.objects(clazz).filterTo(ArrayList()) { o -> conditions.all { it(o) } })

    fun findFirst(): E? = store.objects(clazz).firstOrNull { o -> conditions.all { it(o) } }

    private fun stringField(fieldName: String): Field {
        val field = RealmStore.field(clazz, fieldName)
        require(field.type == String::class.java) { "Field '$fieldName' of ${clazz.simpleName} is not a String" }
        return field
    }

    private fun sameText(a: String?, b: String?, casing: Case): Boolean =
        if (a == null || b == null) a == b else a.equals(b, ignoreCase = casing == Case.INSENSITIVE)
}
