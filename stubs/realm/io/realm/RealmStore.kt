// Stand-in for Realm, written for this project: Realm's native core does not load on a desktop JVM.
package io.realm

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.realm.annotations.PrimaryKey
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

/**
 * The objects of one file, per class and keyed by the @PrimaryKey field, with the file's schema
 * version and recorded schema. The file is JSON:
 * {"version": 5,
 *  "schema": {"Stateroom": {"primaryKey": "id", "fields": {"id": "String", ...}}, ...},
 *  "objects": {"com.example.Stateroom": [{"id": "1", ...}, ...], ...}}
 * where each object is its fields by name (nulls kept).
 */
internal class RealmStore private constructor(private val file: File) {
    var inTransaction = false
    private var version = 0L
    private val schema = RealmSchema()
    private val tables = LinkedHashMap<Class<*>, LinkedHashMap<Any?, RealmObject>>()
    private val recorded = HashSet<Class<*>>()
    private val unknownRows = LinkedHashMap<String, JsonElement>()

    fun <E : RealmObject> objects(clazz: Class<E>): List<E> = table(clazz).values.map { clazz.cast(it) }

    fun <E : RealmObject> put(`object`: E): E {
        checkWrite()
        if (`object`.store === this) {
            return `object`
        }
        val copy = copyOf(`object`)
        // Storing an object whose primary key is already stored swaps in a new instance and leaves
        // the old one invalid. In Realm, managed objects are live views of one row, so an update
        // by primary key changes that row, and every instance already found stays valid and sees
        // the new values.
        table(copy.javaClass).put(keyOf(copy), copy)?.store = null
        copy.store = this
        return copy
    }

    fun remove(`object`: RealmObject) {
        checkWrite()
        val table = table(`object`.javaClass)
        val key = keyOf(`object`)
        if (table[key] === `object`) {
            table.remove(key)
        } else {
            table.values.removeAll { it === `object` }
        }
        `object`.store = null
    }

    fun clear(clazz: Class<*>) {
        checkWrite()
        val table = table(clazz)
        table.values.forEach { it.store = null }
        table.clear()
    }

    fun clearAll() {
        checkWrite()
        tables.keys.forEach { clear(it) }
        unknownRows.clear()
    }

    /** A class is recorded in the schema, with the fields its model has, when first touched. */
    private fun table(clazz: Class<*>): LinkedHashMap<Any?, RealmObject> {
        if (recorded.add(clazz)) {
            val record = schema.create(clazz.simpleName)
            for (field in fields(clazz)) {
                record.fields.getOrPut(field.name) { field.type.simpleName }
                if (field.isAnnotationPresent(PrimaryKey::class.java)) {
                    record.primaryKey = field.name
                }
            }
        }
        return tables.getOrPut(clazz) { LinkedHashMap() }
    }

    private fun checkWrite() = check(inTransaction) { "Realm data can only be changed inside executeTransaction" }

    /**
     * Rewrites the whole store as pretty-printed JSON through a temporary file that is renamed
     * over the old one. Realm instead keeps its data in its own binary file format.
     */
    fun save() {
        val root = JsonObject()
        root.addProperty("version", version)
        val schemaJson = JsonObject()
        for ((name, record) in schema.classes) {
            val recordJson = JsonObject()
            recordJson.addProperty("primaryKey", record.primaryKey)
            recordJson.add("fields", gson.toJsonTree(record.fields))
            schemaJson.add(name, recordJson)
        }
        root.add("schema", schemaJson)
        val objects = JsonObject()
        unknownRows.forEach { (name, rows) -> objects.add(name, rows) }
        for ((clazz, table) in tables) {
            val rows = JsonArray()
            for (o in table.values) {
                val row = JsonObject()
                fields(clazz).forEach { row.add(it.name, gson.toJsonTree(it.get(o), it.genericType)) }
                rows.add(row)
            }
            objects.add(clazz.name, rows)
        }
        root.add("objects", objects)
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(gson.toJson(root))
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }

    private fun load() {
        val root = JsonParser.parseString(file.readText()).asJsonObject
        version = root.get("version").asLong
        root.getAsJsonObject("schema")?.entrySet()?.forEach { (name, recordJson) ->
            val record = schema.create(name)
            recordJson.asJsonObject.get("primaryKey")?.takeUnless { it.isJsonNull }?.let { record.primaryKey = it.asString }
            recordJson.asJsonObject.getAsJsonObject("fields")?.entrySet()?.forEach { (field, type) -> record.fields[field] = type.asString }
        }
        root.getAsJsonObject("objects")?.entrySet()?.forEach { (name, rows) ->
            val clazz = try {
                Class.forName(name, true, javaClass.classLoader)
            } catch (e: ClassNotFoundException) {
                unknownRows[name] = rows
                return@forEach
            }
            val table = tables.getOrPut(clazz) { LinkedHashMap() }
            for (row in rows.asJsonArray) {
                val o = newInstance(clazz) as RealmObject
                for (field in fields(clazz)) {
                    val json = row.asJsonObject.get(field.name) ?: continue
                    val value: Any? = gson.fromJson(json, field.genericType)
                    if (value != null || !field.type.isPrimitive) {
                        field.set(o, value)
                    }
                }
                o.store = this
                table[keyOf(o)] = o
            }
        }
    }

    /** Drops what was changed since the last save; instances held from before are no longer valid. */
    fun reload() {
        tables.values.forEach { table -> table.values.forEach { it.store = null } }
        tables.clear()
        recorded.clear()
        unknownRows.clear()
        schema.classes.clear()
        if (file.exists()) {
            load()
        }
    }

    companion object {
        private val gson = GsonBuilder().serializeNulls().setPrettyPrinting().create()
        private val fieldCache = ConcurrentHashMap<Class<*>, List<Field>>()

        /**
         * Reads the file (or starts an empty one at the configured version) and runs the migration
         * when the stored version is lower, then saves so the file holds the new version.
         */
        fun open(file: File, configuration: RealmConfiguration): RealmStore {
            val store = RealmStore(file)
            if (file.exists()) {
                store.load()
            } else {
                store.version = configuration.schemaVersion
            }
            if (store.version < configuration.schemaVersion) {
                val migration = configuration.migration ?: throw IllegalStateException(
                    "${file.name} is at schema version ${store.version}, below ${configuration.schemaVersion}, and no migration is set")
                migration.migrate(DynamicRealm(store.schema), store.version, configuration.schemaVersion)
                store.version = configuration.schemaVersion
            } else if (store.version > configuration.schemaVersion) {
                throw IllegalArgumentException(
                    "${file.name} is at schema version ${store.version}, above ${configuration.schemaVersion}")
            }
            store.save()
            return store
        }

        /** The stored fields of a model: its own and its superclasses' up to RealmObject. */
        fun fields(clazz: Class<*>): List<Field> = fieldCache.getOrPut(clazz) {
            val fields = ArrayList<Field>()
            var c: Class<*>? = clazz
            while (c != null && c != RealmObject::class.java && c != Any::class.java) {
                c.declaredFields
                    .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
                    .forEach {
                        it.isAccessible = true
                        fields.add(it)
                    }
                c = c.superclass
            }
            fields
        }

        fun field(clazz: Class<*>, name: String): Field = fields(clazz).firstOrNull { it.name == name }
            ?: throw IllegalArgumentException("${clazz.simpleName} has no field '$name'")

        /** The primary key's value; an object of a class without one gets a key of its own. */
        private fun keyOf(`object`: RealmObject): Any? {
            val primaryKey = fields(`object`.javaClass).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
                ?: return Any()
            return primaryKey.get(`object`)
        }

        private fun newInstance(clazz: Class<*>): Any {
            val constructor = clazz.getDeclaredConstructor()
            constructor.isAccessible = true
            return constructor.newInstance()
        }

        /** A new unmanaged instance with the same field values. */
        fun <E : RealmObject> copyOf(`object`: E): E {
            @Suppress("UNCHECKED_CAST")
            val copy = newInstance(`object`.javaClass) as E
            fields(`object`.javaClass).forEach { it.set(copy, it.get(`object`)) }
            return copy
        }
    }
}
