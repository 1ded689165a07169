/*
 * Runs `DashboardAPIRequestService` once against the stub after the seed project is downloaded.
 * Each run uploads pending inspections, comments, attachment deletions and new photos, and then
 * replaces the local rows with the server's copies. Pending changes are first stored the way the
 * screens store them, and the test then compares the stub's `inspections`, `comments`,
 * `attachments` and `files` with the local Realm rows and attachment files. The stub can be told
 * to expire tokens or fail chosen endpoints, and its request log, sliced from a starting offset,
 * shows the order in which the service called it.
 */
package com.ralviria.ctrain_android

import com.ralviria.ctrain_android.business.ApplicationClass
import com.ralviria.ctrain_android.constants.DatabaseConstants
import com.ralviria.ctrain_android.dao.SyncDBTransaction
import com.ralviria.ctrain_android.helpers.ImageHelper
import com.ralviria.ctrain_android.models.Attachment
import com.ralviria.ctrain_android.models.StateroomComment
import com.ralviria.ctrain_android.models.StateroomInspection
import com.ralviria.ctrain_android.services.DashboardAPIRequestService
import com.ralviria.ctrain_android.stubs.backend.BackendStub

import io.realm.RealmObject

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.io.File

@RunWith(RobolectricTestRunner::class)
class SyncJobTest {

    private lateinit var backend: BackendStub
    /**
     * Built in `setUp` after the download, so it sees the downloaded rows.
     */
    private lateinit var db: SyncDBTransaction<RealmObject>
    private val app get() = ApplicationClass.instance!!

    /** Logs in and lets the dashboard download MV Aurora, as a user picking it would. */
    @Before
    fun setUp() {
        backend = TestHost.startBackend()
        TestHost.grantDevice()
        TestHost.downloadProjects("MV Aurora")
        db = SyncDBTransaction(app)
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * Casts every row to `type`; the `!!` fails if `getAll` returns null.
     */
    private fun <T : RealmObject> rows(type: Class<T>) = db.getAll(type)!!.map { type.cast(it) }

    private fun runSync() {
        // Only `create()` is called, and the test relies on that to start the run; the run counts
        // as finished once the service has stopped itself.
        val service = Robolectric.buildService(DashboardAPIRequestService::class.java).create().get()
        // `idleUntil` returns false if the service never stops, which fails the test.
        assertTrue(TestHost.idleUntil { shadowOf(service).isStoppedBySelf })
    }

    /**
     * Builds a pending comment with a local id beginning with "-", as the remark dialog does for a
     * new comment, and with the flag fields stored as "0" or "1" strings.
     */
    private fun unsyncedComment(listId: String, text: String) = StateroomComment().apply {
        id = "-1700000000000"
        listid = listId
        colId = "0"
        comments = text
        inspected = "1"; backtracking = "0"; handover = "0"; punchlist = "0"
        isSync = false
    }

    @Test
    fun fullRunUploadsEveryPendingChangeAndStoresTheServersRows() {
        // Stored the way the cabin details screen and the remark dialog store them.
        db.add(StateroomInspection().apply {
            // A pending inspection for list "1002", column "112", with status "M".
            id = "17000000000001"; listid = "1002"; sectionId = "11"; colId = "112"
            statusTxt = "M"; comments = "Lamp broken"; qty = "1"; isDone = "0"
            projectId = BackendStub.PROJECT_A; shipcode = BackendStub.PROJECT_A
            isSync = false
        })
        db.add(unsyncedComment("1003", "Door scratched"))
        // Marks the downloaded attachment 5001 for deletion, as the strip's delete button does.
        db.deleteUploadFileOffline(Attachment::class.java, "5001")
        // The bytes of the server's file 5002 become the content of a new local photo saved under
        // a local id.
        val png = backend.files.getValue("5002")
        File(ImageHelper.getAttachmentPath(app)).mkdirs()
        File(ImageHelper.getAttachmentPath(app), "-1700000000002.png").writeBytes(png)
        db.add(Attachment().apply {
            id = "-1700000000002"; filenamePath = "-1700000000002.png"; parentId = "1003"; isSync = false
        })

        runSync()

        // The server stores the uploaded fields under snake_case keys such as "col_id" and
        // "status_txt".
        val sent = backend.inspections.single { it["listid"].asString == "1002" && it["col_id"].asString == "112" }
        assertEquals("M", sent["status_txt"].asString)
        assertEquals("Lamp broken", sent["comments"].asString)
        val comment = backend.comments.single { it["listid"].asString == "1003" }
        assertEquals("Door scratched", comment["comments"].asString)
        // Both the record and the file of 5001 are gone from the server.
        assertNull(backend.attachments.firstOrNull { it["id"].asString == "5001" })
        assertFalse(backend.files.containsKey("5001"))
        val photo = backend.attachments.single { it["parent_id"].asString == "1003" }
        // The new photo was uploaded with type "attachments" and exactly the local bytes.
        assertEquals("attachments", photo["type"].asString)
        assertArrayEquals(png, backend.files[photo["id"].asString])

        // Nothing is left pending or marked deleted after the run.
        assertTrue(db.getUnsyncObjects(StateroomInspection::class.java)!!.isEmpty())
        assertTrue(db.getUnsyncObjects(StateroomComment::class.java)!!.isEmpty())
        assertTrue(db.getUnsyncObjects(Attachment::class.java)!!.isEmpty())
        assertTrue(db.getDeletedObjects(Attachment::class.java)!!.isEmpty())
        val inspectionIds = rows(StateroomInspection::class.java).map { it.id }
        // Local rows now carry the server's ids, and the local ids no longer exist.
        assertTrue(inspectionIds.contains(sent["id"].asString))
        assertFalse(inspectionIds.contains("17000000000001"))
        val commentIds = rows(StateroomComment::class.java).map { it.id }
        assertTrue(commentIds.contains(comment["id"].asString))
        assertFalse(commentIds.contains("-1700000000000"))
        val attachments = rows(Attachment::class.java)
        assertTrue(attachments.none { it.id == "5001" || it.id!!.startsWith("-") })
        val stored = attachments.single { it.id == photo["id"].asString }
        // The stored attachment takes the server's file name, and its file holds the same bytes.
        assertEquals(photo["filename_path"].asString, stored.filenamePath)
        assertArrayEquals(png, File(ImageHelper.getAttachmentPath(app), stored.filenamePath!!).readBytes())
        // The file saved under the local name no longer exists after the run.
        assertFalse(File(ImageHelper.getAttachmentPath(app), "-1700000000002.png").exists())
    }

    @Test
    fun tokenRunningOutMidRunIsRefreshedEachTimeAndTheRunEnds() {
        // Only requests made from this point on are counted below.
        val from = backend.requestLog.size
        // Tokens expire on these two endpoints, so the run must refresh twice.
        backend.expireOn("getStateRoomLists", "getValues")

        runSync()

        val log = backend.requestLog.drop(from).map { it.substringAfterLast('/') }
        assertEquals(2, log.count { it == "refreshAccessToken" })
        // `getValues` is sent again after the last refresh, and the run still reaches
        // `getComments` as its final request.
        assertTrue(log.lastIndexOf("getValues") > log.lastIndexOf("refreshAccessToken"))
        assertEquals("getComments", log.last())
    }

    @Test
    fun valuesAreDownloadedPageByPageUntilAPageIsNotFull() {
        TestHost.addSecondValuePage(backend)
        val from = backend.requestLog.size

        runSync()

        // Values are fetched in 2 requests, one for each page.
        assertEquals(2, backend.requestLog.drop(from).count { it.endsWith("getValues") })
        assertNotNull(db.getDynamicRealmObject(StateroomInspection::class.java, DatabaseConstants.KEY_ID, "40520"))
    }

    @Test
    fun failedUploadMovesOnAndKeepsTheLocalChangePending() {
        // Every call to the status upload fails.
        backend.failOn("updateStatusMultiple")
        val inspection = db.getDynamicRealmObject(StateroomInspection::class.java, DatabaseConstants.KEY_ID, "3003") as StateroomInspection
        // The local change to 3003 turns its status from "F" to "X" and leaves the row pending.
        inspection.statusTxt = "X"
        inspection.isSync = false
        db.add(inspection)
        db.add(unsyncedComment("1003", "Door scratched"))

        runSync()

        // The later steps ran: the comment went up and the values were downloaded again.
        assertEquals("Door scratched", backend.comments.single { it["listid"].asString == "1003" }["comments"].asString)
        // A `getValues` request comes after the failed upload, so the run went on past the
        // failure.
        assertTrue(backend.requestLog.indexOfLast { it.endsWith("getValues") } > backend.requestLog.indexOf(
                backend.requestLog.first { it.endsWith("updateStatusMultiple") }))
        // The server still holds the old status "F".
        assertEquals("F", backend.inspections.single { it["id"].asString == "3003" }["status_txt"].asString)
        val local = db.getDynamicRealmObject(StateroomInspection::class.java, DatabaseConstants.KEY_ID, "3003") as StateroomInspection
        assertEquals("X", local.statusTxt)
        // The local row keeps "X" and stays unsynced, so a later run sends it again.
        assertFalse(local.isSync)
        // The comment from the same run was synced, even though the upload before it failed.
        assertNotNull(rows(StateroomComment::class.java).single { it.listid == "1003" && it.isSync })
    }
}
