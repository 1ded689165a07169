// Stand-in for Realm, written for this project: Realm's native core does not load on a desktop JVM.
package io.realm

/**
 * The classes recorded in one file, by simple class name. A model class is recorded (with the
 * fields it has today) the first time the store touches it; migrations get and create classes.
 */
class RealmSchema internal constructor() {
    internal val classes = LinkedHashMap<String, RealmObjectSchema>()

    fun get(className: String): RealmObjectSchema? = classes[className]

    /** An already recorded class is returned as it is. */
    fun create(className: String): RealmObjectSchema =
        classes.getOrPut(className) { RealmObjectSchema() }
}
