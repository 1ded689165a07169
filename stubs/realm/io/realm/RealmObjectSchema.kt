// Stand-in for Realm, written for this project: Realm's native core does not load on a desktop JVM.
package io.realm

/** The recorded fields of one class: field name to the simple name of its type. */
class RealmObjectSchema internal constructor() {
    internal val fields = LinkedHashMap<String, String>()
    internal var primaryKey: String? = null

    /**
     * A field already recorded keeps its place and takes the new type, so a file whose classes were
     * recorded from today's models still migrates.
     */
    fun addField(fieldName: String, fieldType: Class<*>, vararg attributes: FieldAttribute): RealmObjectSchema {
        // Realm throws on an existing field; this overwrites it.
        fields[fieldName] = fieldType.simpleName
        if (FieldAttribute.PRIMARY_KEY in attributes) {
            primaryKey = fieldName
        }
        return this
    }
}
