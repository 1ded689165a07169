/*
 * Drives SyncDBTransaction directly against the app's Realm store under Robolectric, with no
 * screens involved. Each test seeds rows through add and reads them back through the query methods
 * the screens call, checking filtering, ordering, replacement by primary key, offline deletion
 * marks and schema migration. The second and third tests call app.onCreate and build a fresh
 * SyncDBTransaction to show what survives a restart. The third overwrites the store file with a
 * version 1 JSON document before that restart, so getAll must run first to create the file.
 */
package com.ralviria.ctrain_android

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import com.ralviria.ctrain_android.business.ApplicationClass
import com.ralviria.ctrain_android.constants.DatabaseConstants
import com.ralviria.ctrain_android.dao.SyncDBTransaction
import com.ralviria.ctrain_android.models.Attachment
import com.ralviria.ctrain_android.models.Stateroom
import com.ralviria.ctrain_android.models.StateroomInspection

import io.realm.RealmObject

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DaoJobTest {

    private val app get() = ApplicationClass.instance!!
    /**
     * Rebuilt before each test from the application instance, and typed on RealmObject so one
     * object can store and query every model class.
     */
    private lateinit var db: SyncDBTransaction<RealmObject>

    @Before
    fun setUp() {
        db = SyncDBTransaction(app)
    }

    /**
     * Builds an inspection in project 101, list 501 and cabin A101, where only id, section,
     * status, column name and modified time vary, so the queries below can tell the rows apart by
     * those fields.
     */
    private fun inspection(id: String, section: String, status: String, column: String, modified: String) =
            StateroomInspection().apply {
                this.id = id
                projectId = "101"
                listid = "501"
                sectionId = section
                statusTxt = status
                colName = column
                stateroom = "A101"
                modifiedDate = modified
            }

    /**
     * Maps a query result to inspection ids in the order returned; a null result throws here
     * rather than failing an assertion, and every element must be a StateroomInspection.
     */
    private fun ids(list: List<RealmObject>?) = list!!.map { (it as StateroomInspection).id }

    @Test
    fun inspectionsComeBackThroughTheScreensQueriesAndUpdateByKey() {
        // Rows 1 to 4 share project 101 and section 11, row 5 is in section 12, and row 6 is in
        // project 102 with list 601, so rows 5 and 6 drop out of both queries below.
        db.add(listOf(
                inspection("1", "11", "M", "Bed", "2024-03-01 10:00:00"),
                inspection("2", "11", "f", "Wardrobe", "2024-03-03 10:00:00"),
                inspection("3", "11", "X", "Desk", "2024-03-02 10:00:00"),
                inspection("4", "11", "0", "Lamp", "2024-03-04 10:00:00"),
                inspection("5", "12", "M", "Sofa", "2024-03-05 10:00:00"),
                inspection("6", "11", "F", "Bath", "2024-03-06 10:00:00").apply { projectId = "102"; listid = "601" }))

        // Reports: project and section, M/F by default (any case), sorted by the chosen order.
        val reports = { filters: List<String>, sort: String ->
            ids(db.getRoomValuesWithFilter(StateroomInspection::class.java, "projectId", "101",
                    "sectionId", "11", filters, sort))
        }
        // Only rows 1 (M) and 2 (lower-case f) pass the default filter; row 3 (X) and row 4 (0)
        // are left out.
        assertEquals(listOf("1", "2"), reports(emptyList(), "A-Z"))
        assertEquals(listOf("2", "1"), reports(emptyList(), "Z-A"))
        // With these two filters, row 3 (X) and row 2 (f) match and row 1 (M) does not; row 3
        // comes first because its modified time is the earlier of the two.
        assertEquals(listOf("3", "2"), reports(listOf("Inspected", "Fixing Needed"), "Date Modified: Ascending"))

        // Cabin details: a cabin's section by column name, untouched ("0") rows only with defaults.
        val cabin = { withDefault: Boolean ->
            ids(db.getRoomValues(StateroomInspection::class.java, "listid", "501", "sectionId", "11", withDefault))
        }
        // Ordered by column name as Bed (1), Desk (3), Wardrobe (2); row 4, still at status 0, is
        // hidden.
        assertEquals(listOf("1", "3", "2"), cabin(false))
        // With defaults, the untouched Lamp row 4 joins and takes its place between Desk and
        // Wardrobe.
        assertEquals(listOf("1", "3", "4", "2"), cabin(true))

        // Setting a status as the cabin screen does replaces the row by its id.
        val lamp = db.getDynamicRealmObject(StateroomInspection::class.java, DatabaseConstants.KEY_ID, "4") as StateroomInspection
        // Moving the status off 0 and clearing isSync before add stores the row as a pending edit.
        lamp.statusTxt = "X"
        lamp.isSync = false
        // add on an object whose id already exists overwrites that row; the count check below
        // shows that no seventh row appears.
        db.add(lamp)
        // Row 4 now shows even without defaults, because its status is no longer 0.
        assertEquals(listOf("1", "3", "4", "2"), cabin(false))
        assertEquals(6, db.getAll(StateroomInspection::class.java)!!.size)
        // Only row 4 comes back as unsynced, so the rows seeded above are not reported as pending.
        assertEquals(listOf("4"), ids(db.getUnsyncObjects(StateroomInspection::class.java)))
        assertEquals("X", (db.getDynamicRealmObject(StateroomInspection::class.java, DatabaseConstants.KEY_ID, "4") as StateroomInspection).statusTxt)
    }

    @Test
    fun offlineDeleteMarksAttachmentDeletedAndUnsynced() {
        // Two attachments of the attachments type under parent 501, so both are candidates for the
        // list query below.
        db.add(listOf("-1700", "-1701").map { id ->
            Attachment().apply {
                this.id = id
                filenamePath = "$id.png"
                parentId = "501"
                type = DatabaseConstants.ATTACHMENT_VALUE_ATTACHMENTS
            }
        })

        db.deleteUploadFileOffline(Attachment::class.java, "-1700")
        // An id with no stored row (e.g. renamed by a sync meanwhile) changes nothing.
        db.deleteUploadFileOffline(Attachment::class.java, "-1799")

        // The deleted attachment is hidden from the list the screens show, while the other one
        // stays.
        val shown = db.getAttachmentList(Attachment::class.java, "parentId", "501")!!
        assertEquals(listOf("-1701"), shown.map { (it as Attachment).id })
        // The deleted row is not counted as an unsynced attachment even though its isSync is
        // false; it is reported only through getDeletedObjects.
        assertTrue(db.getUnsyncAttachments(Attachment::class.java)!!.isEmpty())
        // The mark is stored: a restarted app still has it for the sync of deletions.
        app.onCreate()
        // single also proves that the call with -1799 created no extra deleted row.
        val deleted = SyncDBTransaction<RealmObject>(app).getDeletedObjects(Attachment::class.java)!!.single() as Attachment
        assertEquals("-1700", deleted.id)
        assertTrue(deleted.isDeleted)
        assertFalse(deleted.isSync)
    }

    @Test
    fun versionOneFileMigratesToTheAppsSchemaVersion() {
        // Opening the store once creates its file, which must then be the only .realm file in
        // filesDir; single fails if there are none or more than one.
        db.getAll(Stateroom::class.java)
        val file = app.filesDir.listFiles { f -> f.name.endsWith(".realm") }!!.single()

        // The classes as a version 1 file recorded them (first field is the primary key), and a row.
        val v1 = mapOf("Stateroom" to "id ship stateroom sectionId totalAttachment",
                "StateroomInspection" to "id colId sectionId listid statusTxt colName",
                "Project" to "shipCode", "Section" to "id colName", "SectionColumn" to "id sectionId columnName",
                "StateroomComment" to "id listid comments")
        val schema = JsonObject()
        // Each class records the first word of its field list as its primary key, so Project, with
        // a single word, gets shipCode; every field is recorded as String.
        for ((name, fields) in v1) {
            val record = JsonObject()
            record.addProperty("primaryKey", fields.substringBefore(' '))
            record.add("fields", JsonObject().apply { fields.split(' ').forEach { addProperty(it, "String") } })
            schema.add(name, record)
        }
        val room = JsonObject().apply { addProperty("id", "501"); addProperty("stateroom", "A101") }
        file.writeText(JsonObject().apply {
            addProperty("version", 1)
            add("schema", schema)
            // Objects are keyed by the model's fully qualified class name, and the room carries
            // only id and stateroom.
            add("objects", JsonObject().apply { add(Stateroom::class.java.name, JsonArray().apply { add(room) }) })
        }.toString())

        // The app restarts with its configuration and opens the file.
        app.onCreate()
        val stored = SyncDBTransaction<RealmObject>(app).getDynamicRealmObject(Stateroom::class.java, DatabaseConstants.KEY_ID, "501") as Stateroom
        assertEquals("A101", stored.stateroom)
        // cabinCompleted did not exist in version 1, so the migrated row has it as null.
        assertNull(stored.cabinCompleted)

        val root = JsonParser.parseString(file.readText()).asJsonObject
        // Reopening the store rewrote the file at the app's current schema version.
        assertEquals(DatabaseConstants.SCHEMA_VERSION.toLong(), root.get("version").asLong)
        val migrated = root.getAsJsonObject("schema")
        // These are the fields each class must have gained, plus BenchmarkFile, a class absent
        // from the version 1 schema; containsAll allows further fields beyond these.
        val added = mapOf("Stateroom" to "cabinCompleted projectId trainDate",
                "StateroomInspection" to "order stateroom projectId qty hasQty isDone",
                "Project" to "projectName projectType dataCount", "Section" to "projectId",
                "SectionColumn" to "projectId", "StateroomComment" to "projectId sectionId",
                "BenchmarkFile" to "id projectId parentId folderName createdDate createdBy owner selected type " +
                        "fileCount activityLog fileName folderId uploadedName fileSize bytes")
        for ((name, fields) in added) {
            val recorded = migrated.getAsJsonObject(name).getAsJsonObject("fields").keySet()
            // The message lists the recorded fields, so a failure shows what is missing.
            assertTrue("$name: $recorded", recorded.containsAll(fields.split(' ')))
        }
        // The new class is created with id as its primary key.
        assertEquals("id", migrated.getAsJsonObject("BenchmarkFile").get("primaryKey").asString)
    }
}
