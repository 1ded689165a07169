/*
 * Drives the remark dialog of the cabin details screen under Robolectric, against a fresh
 * BackendStub for every test. The tests cover remarks on a stateroom or on one inspection row, the
 * comment and number-of-issues fields, and gallery or camera photos in the attachment strip. After
 * each action they check the StateroomComment, StateroomInspection and Attachment rows in Realm,
 * and the attachment files on disk. `open` must run first, because it sets `details`, which
 * `openRemark`, the row lookups and the activity-result shadows all read. `save` and `idle`
 * advance the paused main looper so that dialog and database work finishes before each check.
 */
package com.ralviria.ctrain_android

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.ralviria.ctrain_android.business.ApplicationClass
import com.ralviria.ctrain_android.controllers.cabinDetails.ActivityCabinDetails
import com.ralviria.ctrain_android.controllers.cabinDetails.DialogFragmentAddRemark
import com.ralviria.ctrain_android.controllers.commonViews.DialogFragmentZoomImage
import com.ralviria.ctrain_android.dao.SyncDBTransaction
import com.ralviria.ctrain_android.helpers.ImageHelper
import com.ralviria.ctrain_android.models.Attachment
import com.ralviria.ctrain_android.models.StateroomComment
import com.ralviria.ctrain_android.models.StateroomInspection
import com.ralviria.ctrain_android.stubs.backend.BackendStub

import io.realm.RealmObject

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import java.io.File
import java.io.FileOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RemarkJobTest {

    private lateinit var backend: BackendStub
    /**
     * Set only by `open`; any helper that reads it throws if `open` has not run in the test.
     */
    private lateinit var details: ActivityCabinDetails
    private val app get() = ApplicationClass.instance!!
    /**
     * Builds a new transaction on each access, so every read sees the rows the app wrote since the
     * last one.
     */
    private val db get() = SyncDBTransaction<RealmObject>(app)

    @Before
    fun setUp() {
        backend = TestHost.startBackend()
        TestHost.grantDevice()
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * `cabinPosition` is the row index in the cabin list; in these tests 0, 1 and 2 open the
     * staterooms with list ids "1001", "1002" and "1003".
     */
    private fun open(cabinPosition: Int) {
        details = TestHost.openCabinDetails(TestHost.openCabinList(), cabinPosition)
    }

    /**
     * `idleFor` moves the paused main looper's clock forward by `millis` and runs each task due
     * within that window; the default is 500 ms.
     */
    private fun idle(millis: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** The image loader hands answers over 100 ms late, so the clock moves on while waiting for it. */
    private fun downloaded(name: String) = TestHost.idleUntil { idle(100); attachmentFile(name).isFile }

    /** Taps a remark button (the stateroom's, or a row's when given) and returns the dialog it shows. */
    private fun openRemark(inspectionRow: Int? = null): DialogFragmentAddRemark {
        // The stateroom's button and each inspection row's button share the id `ivAddRemarks`, so
        // the row's view is searched first when a row is given.
        if (inspectionRow == null) details.findViewById<View>(R.id.ivAddRemarks).performClick()
        else TestHost.row(details.findViewById(R.id.rvInspection), inspectionRow).findViewById<View>(R.id.ivAddRemarks).performClick()
        // Idling lets the fragment transaction commit before the fragment list is searched.
        idle()
        // `last` picks the newest matching dialog, so a dialog reopened after a dismiss or a save
        // is the one returned; it throws if no remark dialog is showing.
        return details.supportFragmentManager.fragments.last { it is DialogFragmentAddRemark } as DialogFragmentAddRemark
    }

    /**
     * Every input layout holds an `etInputField` with the same id, so the lookup is scoped to the
     * given layout first.
     */
    private fun field(dialog: DialogFragmentAddRemark, layout: Int) =
            dialog.view!!.findViewById<View>(layout).findViewById<EditText>(R.id.etInputField)

    private fun strip(dialog: DialogFragmentAddRemark) = dialog.view!!.findViewById<RecyclerView>(R.id.rvAttachments)

    private fun save(dialog: DialogFragmentAddRemark) {
        dialog.view!!.findViewById<View>(R.id.btnSave).performClick()
        // The longer 1000 ms wait lets the save's stored writes and the dialog's closing finish
        // before the test reads the database.
        idle(1000)
    }

    /**
     * The unchecked cast assumes the query returns Attachment rows whose `parentId` equals the
     * given id.
     */
    private fun attachments(parentId: String) =
            db.getAttachmentList(Attachment::class.java, "parentId", parentId) as List<Attachment>

    private fun attachmentFile(name: String) = File(ImageHelper.getAttachmentPath(app), name)

    /**
     * Creates the parent directories and writes a 4x4 PNG, then returns the same file so callers
     * can use it in one expression.
     */
    private fun writePng(file: File): File {
        file.parentFile!!.mkdirs()
        FileOutputStream(file).use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    @Test
    fun stateroomRemarkIsSavedAndReadBack() {
        open(1)
        var dialog = openRemark()
        // Cabin 1 already has a stored comment, which the dialog prefills; a stateroom remark
        // never shows the number-of-issues field.
        assertEquals("Balcony door sticks", field(dialog, R.id.layoutComment).text.toString())
        assertEquals(View.GONE, dialog.view!!.findViewById<View>(R.id.layoutNumberOfIssue).visibility)
        field(dialog, R.id.layoutComment).setText("Door planed")
        save(dialog)

        val comment = db.getDynamicRealmObject(StateroomComment::class.java, "listid", "1002") as StateroomComment
        // Saving keeps the stored comment id "4002" and marks the row unsynced so a later sync
        // uploads it.
        assertEquals(listOf("4002", "Door planed"), listOf(comment.id, comment.comments))
        assertFalse(comment.isSync)
        // Reopening the dialog shows the saved text, which is read back from storage.
        dialog = openRemark()
        assertEquals("Door planed", field(dialog, R.id.layoutComment).text.toString())

        // The details screen took the saved comment, so a checkbox change keeps the remark.
        details.findViewById<View>(R.id.cbPunchlist).performClick()
        val after = db.getDynamicRealmObject(StateroomComment::class.java, "listid", "1002") as StateroomComment
        // After the checkbox click, the stored row still holds the new text and a punchlist of
        // "0".
        assertEquals(listOf("Door planed", "0"), listOf(after.comments, after.punchlist))
    }

    @Test
    fun newStateroomRemarkGetsLocalId() {
        open(2)
        val dialog = openRemark()
        // Cabin 2 has no stored comment, so the field starts empty.
        assertEquals("", field(dialog, R.id.layoutComment).text.toString())
        field(dialog, R.id.layoutComment).setText("Carpet stain")
        save(dialog)
        TestHost.row(details.findViewById(R.id.rvInspection), 0).findViewById<View>(R.id.tvInspected).performClick()

        // Exactly one comment exists for list "1003" after both the save and the inspected tap, so
        // the tap updated the saved row instead of adding a second one.
        val comments = db.getDynamicRealmListObject(StateroomComment::class.java, "listid", "1003") as List<StateroomComment>
        assertEquals(1, comments.size)
        // A comment created on the device gets an id beginning with "-", which keeps it apart from
        // ids the server assigns.
        assertTrue(comments[0].id!!.startsWith("-"))
        assertEquals("Carpet stain", comments[0].comments)
    }

    @Test
    fun inspectionRemarkStoresCommentAndNumberOfIssues() {
        open(1)
        // Bathroom holds the stored "F" inspection 3003 with qty 1; Balcony's "X" hides the number;
        // Bedroom has none stored and starts at 1 issue.
        var dialog = openRemark(2)
        assertEquals(View.GONE, dialog.view!!.findViewById<View>(R.id.layoutNumberOfIssue).visibility)
        dialog.dismiss()
        dialog = openRemark(1)
        assertEquals("1", field(dialog, R.id.layoutNumberOfIssue).text.toString())
        dialog.dismiss()
        dialog = openRemark(0)
        assertEquals("Shower drain loose", field(dialog, R.id.layoutComment).text.toString())
        assertEquals(View.VISIBLE, dialog.view!!.findViewById<View>(R.id.layoutNumberOfIssue).visibility)
        assertEquals("1", field(dialog, R.id.layoutNumberOfIssue).text.toString())
        field(dialog, R.id.layoutComment).setText("Drain and trap loose")
        field(dialog, R.id.layoutNumberOfIssue).setText("3")
        save(dialog)

        // Saving changes only the comment and the quantity; the status of 3003 stays "F" and the
        // row becomes unsynced.
        val inspection = db.getDynamicRealmObject(StateroomInspection::class.java, "id", "3003") as StateroomInspection
        assertEquals(listOf("Drain and trap loose", "3", "F"), listOf(inspection.comments, inspection.qty, inspection.statusTxt))
        assertFalse(inspection.isSync)
        // The details screen refreshes: the row and the backtracking badge show the new number.
        val row = TestHost.row(details.findViewById(R.id.rvInspection), 0)
        assertEquals(listOf("Drain and trap loose", "3"), listOf(row.findViewById<TextView>(R.id.tvRemarks).text.toString(),
                row.findViewById<TextView>(R.id.tvCount).text.toString()))
        // The backtracking badge shows the same count as the edited quantity, 3.
        assertEquals("3", details.findViewById<TextView>(R.id.tvBackTrackingCount).text.toString())
    }

    @Test
    fun galleryPhotoIsSavedAsAttachmentWithItsFile() {
        open(0)
        val dialog = openRemark()
        // The test waits until the downloaded attachment 5001 is on disk, so the strip already
        // holds it before a photo is added.
        assertTrue(downloaded("5001.png"))
        dialog.view!!.findViewById<View>(R.id.btnAddGallery).performClick()
        val request = shadowOf(details).nextStartedActivityForResult
        // The gallery button starts a chooser that wraps an `ACTION_PICK` intent.
        assertEquals(Intent.ACTION_CHOOSER, request.intent.action)
        assertEquals(Intent.ACTION_PICK, (request.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)

        val picked = writePng(File(app.cacheDir, "picked/gallery.png"))
        // Returning the picked file's Uri as the result adds it to the strip, giving 2 items: the
        // new photo and 5001.
        shadowOf(details).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        assertEquals(2, strip(dialog).adapter!!.itemCount)
        // The new photo shows first in the strip: tapping it zooms the picked file.
        TestHost.row(strip(dialog), 0).findViewById<View>(R.id.nivAttachment).performClick()
        idle()
        val zoom = details.supportFragmentManager.fragments.last { it is DialogFragmentZoomImage }
        // The zoom dialog receives the picked file's path under the argument key "png".
        assertEquals(picked.path, zoom.arguments!!.getString("png"))
        zoom.view!!.findViewById<View>(R.id.btnClose).performClick()
        save(dialog)

        val stored = attachments("1001")
        // Only 5001 stays synced; the saved photo is the single unsynced row.
        assertEquals(listOf("5001"), stored.filter { it.isSync }.map { it.id })
        val added = stored.single { !it.isSync }
        assertTrue(added.id!!.startsWith("-"))
        // The stored file name is the local id plus ".png", and the parent is the stateroom's list
        // id "1001".
        assertEquals(listOf(added.id + ".png", "1001"), listOf(added.filenamePath, added.parentId))
        // The saved file is a byte-for-byte copy of the picked file.
        assertTrue(attachmentFile(added.filenamePath!!).readBytes().contentEquals(picked.readBytes()))
    }

    @Test
    fun deletingDownloadedAttachmentMarksItForSync() {
        open(0)
        val dialog = openRemark()
        assertTrue(downloaded("5001.png"))
        assertTrue(attachmentFile("5001.png").readBytes().isNotEmpty())

        // Row 0 is 5001, the only item in the strip; the delete needs the confirmation dialog's
        // positive button.
        TestHost.row(strip(dialog), 0).findViewById<View>(R.id.ivDeletedAttachments).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(0, strip(dialog).adapter!!.itemCount)
        val attachment = db.getDynamicRealmObject(Attachment::class.java, "id", "5001") as Attachment
        // A downloaded attachment is kept as a row flagged deleted and unsynced, while its file is
        // removed at once.
        assertTrue(attachment.isDeleted)
        assertFalse(attachment.isSync)
        assertFalse(attachmentFile("5001.png").exists())
        // `attachments` no longer returns 5001, so that query leaves out rows flagged deleted.
        assertTrue(attachments("1001").isEmpty())
    }

    @Test
    fun cameraShotZoomsAndLocalPhotoIsDeletedOutright() {
        open(1)
        var dialog = openRemark()
        dialog.view!!.findViewById<View>(R.id.btnAddPhoto).performClick()
        val request = shadowOf(details).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        // The camera intent names its output file in `EXTRA_OUTPUT`; writing a PNG there and
        // returning a null result stands in for the shot.
        val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        writePng(File(output.path!!))
        shadowOf(details).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(1, strip(dialog).adapter!!.itemCount)

        // Tapping the photo opens the zoom with it.
        TestHost.row(strip(dialog), 0).findViewById<View>(R.id.nivAttachment).performClick()
        idle()
        val zoom = details.supportFragmentManager.fragments.last { it is DialogFragmentZoomImage }
        assertNotNull(zoom.view!!.findViewById<ImageView>(R.id.ivPreview).drawable)
        zoom.view!!.findViewById<View>(R.id.btnClose).performClick()
        save(dialog)

        // Exactly one attachment belongs to stateroom "1002" after the save, and it is unsynced.
        val added = attachments("1002").single()
        assertFalse(added.isSync)
        assertTrue(attachmentFile(added.filenamePath!!).isFile)

        dialog = openRemark()
        TestHost.row(strip(dialog), 0).findViewById<View>(R.id.ivDeletedAttachments).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(0, strip(dialog).adapter!!.itemCount)
        // A photo that was never synced leaves no row at all, unlike the downloaded 5001, which is
        // kept flagged as deleted.
        assertTrue(db.getDynamicRealmListObject(Attachment::class.java, "parentId", "1002")!!.isEmpty())
        assertFalse(attachmentFile(added.filenamePath!!).exists())
    }
}
