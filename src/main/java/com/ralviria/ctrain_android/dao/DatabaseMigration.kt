/*
 * Upgrades the Realm schema one step at a time from an older stored version, adding fields and, at
 * the last step, a new BenchmarkFile class. Each if block handles one source version and raises
 * the local oldVersion, so the blocks fall through in order: a database at version 2 gets the
 * version 2, 3 and 4 changes in one call. Every added field is a plain String field, including
 * counts and flags.
 */
package com.ralviria.ctrain_android.dao

import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmMigration

class DatabaseMigration : RealmMigration {
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        // A mutable copy is needed because the parameter cannot be reassigned, and these
        // increments are what let the later blocks run.
        var oldVersion = oldVersion
        val schema = realm.schema

        /************* Migrate from version 1 to version 2 */
        if (oldVersion == 1L) {

            // create a new field called cabinCompleted

            val stateroom = schema.get("Stateroom")!!
            // The !! lookup above throws when a class is missing, so each class named in these
            // blocks must already exist in the stored schema.
            stateroom.addField("cabinCompleted", String::class.java)

            // increase our version number to oldVersion + 1 as we have changed the database
            oldVersion++
        }

        if (oldVersion == 2L) {
            val stateroomInspection = schema.get("StateroomInspection")!!
            stateroomInspection.addField("order", String::class.java).addField("stateroom", String::class.java)

            oldVersion++
        }

        // Adds projectId to five existing classes so their rows can be tied to a project; rows
        // stored before this step hold null in the new fields.
        if (oldVersion == 3L) {
            val project = schema.get("Project")!!
            project.addField("projectName", String::class.java)
                .addField("projectType", String::class.java)
                .addField("dataCount", String::class.java)

            val section = schema.get("Section")!!
            section.addField("projectId", String::class.java)

            val sectionColumn = schema.get("SectionColumn")!!
            sectionColumn.addField("projectId", String::class.java)

            val stateroom = schema.get("Stateroom")!!
            stateroom.addField("projectId", String::class.java).addField("trainDate", String::class.java)

            val stateroomComment = schema.get("StateroomComment")!!
            stateroomComment.addField("projectId", String::class.java)

            val stateroomInspection = schema.get("StateroomInspection")!!
            stateroomInspection.addField("projectId", String::class.java)

            oldVersion++
        }

        if (oldVersion == 4L) {
            val stateroomComment = schema.get("StateroomComment")!!
            stateroomComment.addField("sectionId", String::class.java)

            val stateroomInspection = schema.get("StateroomInspection")!!
            stateroomInspection.addField("qty", String::class.java)
                .addField("hasQty", String::class.java)
                .addField("isDone", String::class.java)

            // schema.create adds a whole new class, and id is its primary key, so each id is
            // unique among BenchmarkFile rows.
            val benchmark = schema.create("BenchmarkFile")
            benchmark.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
                .addField("projectId", String::class.java)
                .addField("parentId", String::class.java)
                .addField("folderName", String::class.java)
                .addField("createdDate", String::class.java)
                .addField("createdBy", String::class.java)
                .addField("owner", String::class.java)
                .addField("selected", String::class.java)
                .addField("type", String::class.java)
                .addField("fileCount", String::class.java)
                .addField("activityLog", String::class.java)
                .addField("fileName", String::class.java)
                .addField("folderId", String::class.java)
                .addField("uploadedName", String::class.java)
                .addField("fileSize", String::class.java)
                .addField("bytes", String::class.java)
        }

    }
}
