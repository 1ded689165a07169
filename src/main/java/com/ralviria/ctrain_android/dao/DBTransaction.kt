package com.ralviria.ctrain_android.dao

import io.realm.RealmObject

// abstract class to ensoure data objects have same implementation and signature in the realm
abstract class DBTransaction <T : RealmObject> {
    /**
     * Removes every stored object of the given class, not just one record.
     */
    abstract fun deleteAll(className: Class<out T>)
    abstract fun add(`object`: T) : Boolean
    abstract fun add(objects: List<T>) : Boolean
    abstract fun update(`object`: T): Boolean
    abstract fun delete(className: Class<out T>, `object`: T): Boolean
    abstract fun isExisting(className: Class<out T>, id: Any): Boolean
    /**
     * May return null instead of an empty list, so callers must handle both.
     */
    abstract fun getAll(className: Class<out T>) : List<T>?
}
