/*
 * Runs the cabin list and cabin details screens against the stub backend, with a fresh list opened
 * for each test. Helpers read the texts that the header and rows show, and the stored Realm
 * records are checked through SyncDBTransaction. After each click or selection the main looper is
 * idled, so the work the click posted is done before anything is asserted.
 */
package com.ralviria.ctrain_android

import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.ralviria.ctrain_android.business.ApplicationClass
import com.ralviria.ctrain_android.controllers.cabinList.ActivityCabinList
import com.ralviria.ctrain_android.dao.SyncDBTransaction
import com.ralviria.ctrain_android.models.Project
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CabinJobTest {

    private lateinit var backend: BackendStub
    private lateinit var list: ActivityCabinList
    private val app get() = ApplicationClass.instance!!
    /**
     * A new helper is made on each read. Typed on RealmObject, it can query any model class.
     */
    private val db get() = SyncDBTransaction<RealmObject>(app)

    @Before
    fun setUp() {
        backend = TestHost.startBackend()
        TestHost.grantDevice()
        // The list is opened only after the stub backend is running and the device grants are in
        // place.
        list = TestHost.openCabinList()
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * The texts come back in the order of the ids passed in, so assertions compare against lists
     * in that order.
     */
    private fun texts(root: View, vararg ids: Int) = ids.map { root.findViewById<TextView>(it).text.toString() }

    private fun header() = texts(list.window.decorView, R.id.tvInspectedCount, R.id.tvMissingCount, R.id.tvFixingCount,
            R.id.tvSold, R.id.tvBacktrackingCount, R.id.tvCabinCount, R.id.tvTotalInspected, R.id.tvTotalRemaining, R.id.tvTotalItems)

    /** Each cabin row: number, train date, X/M/F counts, remaining or completed date, backtracking sum. */
    private fun cabins(): List<List<String>> {
        val rv = list.findViewById<RecyclerView>(R.id.rvCabin)
        // Gives one list of texts for each adapter position.
        return (0 until rv.adapter!!.itemCount).map {
            texts(TestHost.row(rv, it), R.id.tvCabin, R.id.tvDateCompleted, R.id.tvInspected, R.id.tvMissing,
                    R.id.tvFixing, R.id.tvTotalRemaining, R.id.tvBacktrackingCount)
        }
    }

    /**
     * The dot is identified by the drawable resource it was created from, read through its
     * Robolectric shadow.
     */
    private fun handoverDot(position: Int) = shadowOf(TestHost.row(list.findViewById(R.id.rvCabin), position)
            .findViewById<ImageView>(R.id.ivCurrent).drawable).createdFromResId

    @Test
    fun listShowsSectionsCabinsAndCountsPerTabAndProject() {
        val tabs = list.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Deck 7 Cabins", "Deck 8 Suites"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals("MV Aurora", list.findViewById<TextView>(R.id.tvProject).text.toString())
        // The first three figures are the sums of the X, M and F columns below (2, 1, 1), and
        // total inspected is their sum, 4. Backtracking 3 is 2+1+0+0. Total items 12 is 4
        // inspected plus 8 remaining.
        assertEquals(listOf("2", "1", "1", "1", "3", "4", "4", "8", "12"), header())
        assertEquals(listOf(
                listOf("7001", "2024-03-01", "1", "1", "0", "Completed date: 2024-03-02", "2"),
                listOf("7002", "2024-03-01", "1", "0", "1", "Remaining: 1", "1"),
                listOf("7003", "2024-03-01", "0", "0", "0", "Remaining: 3", "0"),
                listOf("7004", "2024-03-01", "0", "0", "0", "Remaining: 3", "0")), cabins())
        // The first cabin, which has a completed date, gets the handover drawable; the second,
        // still open, gets the plain indicator.
        assertEquals(R.drawable.bg_circle_cabin_handover_indicator, handoverDot(0))
        assertEquals(R.drawable.bg_circle_cabin_indicator, handoverDot(1))

        // Another tab reloads cabins and counts for its own section.
        tabs.getTabAt(1)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        // In this tab the rows' remaining figures 2+2+3 make the 7 remaining, and 2 inspected plus
        // 7 remaining gives 9 items.
        assertEquals(listOf("1", "1", "0", "0", "1", "3", "2", "7", "9"), header())
        assertEquals(listOf(listOf("8001", "2024-03-04", "1", "0", "0", "Remaining: 2", "0"),
                listOf("8002", "2024-03-04", "0", "1", "0", "Remaining: 2", "1"),
                listOf("8003", "2024-03-04", "0", "0", "0", "Remaining: 3", "0")), cabins())

        // The project picker here downloads the other project's sections and cabins.
        list.findViewById<View>(R.id.tvProject).performClick()
        // Moving the clock on 500 ms lets delayed work run before the picker is looked up by its
        // tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val picker = list.supportFragmentManager.findFragmentByTag("create dialog")!!
        TestHost.row(picker.view!!.findViewById(R.id.rvItems), 1).performClick()
        // The wait ends only when getComments is the latest logged request and the list shows
        // project B's two cabins.
        assertTrue(TestHost.idleUntil { backend.requestLog.last().endsWith("getComments") && cabins().size == 2 })
        assertEquals(BackendStub.PROJECT_B, app.shipId)
        assertEquals("MV Borealis", list.findViewById<TextView>(R.id.tvProject).text.toString())
        assertEquals(listOf("Deck 5 Cabins"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(listOf("5001", "5002"), cabins().map { it[0] })
        // Project B's header: 1 inspected plus 3 remaining gives 4 items, with 2 cabins.
        assertEquals(listOf("1", "0", "0", "0", "0", "2", "1", "3", "4"), header())
    }

    @Test
    fun listStillOpensOnceItsSavedProjectIsNoLongerStored() {
        // The sync's project step drops a project the server stops listing; its ship id stays saved.
        db.deleteAll(Project::class.java)
        // The activity is built again, so it opens with a saved ship id that matches no stored
        // project; it still shows both section tabs, but no cabins.
        list = Robolectric.buildActivity(ActivityCabinList::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, list.findViewById<TabLayout>(R.id.tabs).tabCount)
        assertEquals(emptyList<List<String>>(), cabins())
    }

    @Test
    fun searchNarrowsCabinsAndInspectionRows() {
        val search = list.findViewById<EditText>(R.id.etSearch)
        search.setText("7003")
        // No idling comes before this check, so the filter has to apply as the text is set.
        assertEquals(listOf("7003"), cabins().map { it[0] })
        // The tapped row is the filtered one.
        val details = TestHost.openCabinDetails(list, 0)
        assertEquals("7003", details.findViewById<TextView>(R.id.tvCabinNumber).text.toString())
        search.setText("")
        assertEquals(4, cabins().size)

        val searchView = details.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.actionSearch).actionView as SearchView
        val rows = details.findViewById<RecyclerView>(R.id.rvInspection)
        // Matching ignores case: the query "bed" keeps "Bedroom" and drops "Bathroom" and
        // "Balcony".
        searchView.setQuery("bed", false)
        assertEquals(listOf("Bedroom"), (0 until rows.adapter!!.itemCount).map { texts(TestHost.row(rows, it), R.id.tvInspection)[0] })
        searchView.setQuery("", false)
        assertEquals(3, rows.adapter!!.itemCount)
    }

    @Test
    fun statusesSetOnEveryColumnDriveCountAndCheckboxes() {
        // Position 2 is cabin 7003, which starts with no column marked, shown as 0/3.
        val details = TestHost.openCabinDetails(list, 2)
        assertEquals(listOf("7003", "MV Aurora", "2024-03-01", "Completed", "0/3"),
                texts(details.window.decorView, R.id.tvCabinNumber, R.id.tvProject, R.id.tvTrainDate, R.id.tvPercentageLabel, R.id.tvPercentage))
        val rows = details.findViewById<RecyclerView>(R.id.rvInspection)
        assertEquals(listOf("Bathroom", "Bedroom", "Balcony"), (0..2).map { texts(TestHost.row(rows, it), R.id.tvInspection)[0] })
        val box = { id: Int -> details.findViewById<CheckedTextView>(id) }
        // Each tap idles the main looper, so the status change and the recount are finished before
        // the next check.
        fun tap(position: Int, button: Int) {
            TestHost.row(rows, position).findViewById<View>(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A refused checkbox shows the given message as a toast and stays unchecked.
        fun refused(id: Int, message: Int) {
            box(id).performClick()
            assertEquals(details.getString(message), ShadowToast.getTextOfLatestToast())
            assertFalse(box(id).isChecked)
        }
        // With no column marked, all three checkboxes refuse to be checked.
        refused(R.id.cbInspected, R.string.error_inspected)
        refused(R.id.cbBacktracking, R.string.error_backtracking)
        refused(R.id.cbHandonver, R.string.error_handover)

        // One X moves the count to 1/3, but Inspected stays off until every column has a status.
        tap(0, R.id.tvInspected)
        assertEquals("1/3", details.findViewById<TextView>(R.id.tvPercentage).text.toString())
        assertFalse(box(R.id.cbInspected).isChecked)
        tap(1, R.id.tvMissing)
        tap(2, R.id.tvFixing)
        // Any status counts toward the total: X, M and F on the three columns give 3/3 and check
        // Inspected, but not yet Backtracking.
        assertEquals("3/3", details.findViewById<TextView>(R.id.tvPercentage).text.toString())
        assertTrue(box(R.id.cbInspected).isChecked)
        assertFalse(box(R.id.cbBacktracking).isChecked)
        refused(R.id.cbHandonver, R.string.error_handover)

        // Every column done: Backtracking follows, and only then Handover can be checked.
        tap(1, R.id.tvInspected)
        tap(2, R.id.tvInspected)
        assertTrue(box(R.id.cbBacktracking).isChecked)
        box(R.id.cbHandonver).performClick()
        assertTrue(box(R.id.cbHandonver).isChecked)
        // The flags are read back from the stored record, not from the screen, so this checks what
        // was saved for list 1003.
        var comment = db.getDynamicRealmObject(StateroomComment::class.java, "listid", "1003") as StateroomComment
        assertEquals(listOf("1", "1", "1"), listOf(comment.inspected, comment.backtracking, comment.handover))
        assertTrue(comment.id!!.startsWith("-"))
        assertFalse(comment.isSync)

        // A column no longer done clears Backtracking and Handover; Inspected stays.
        tap(0, R.id.tvMissing)
        assertFalse(box(R.id.cbBacktracking).isChecked)
        assertFalse(box(R.id.cbHandonver).isChecked)
        assertTrue(box(R.id.cbInspected).isChecked)
        // The record is fetched again, so the check sees what the last tap wrote.
        comment = db.getDynamicRealmObject(StateroomComment::class.java, "listid", "1003") as StateroomComment
        assertEquals(listOf("1", "0", "0"), listOf(comment.inspected, comment.backtracking, comment.handover))

        // Sorting by column id makes the order independent of how the records come back.
        val stored = (db.getDynamicRealmListObject(StateroomInspection::class.java, "listid", "1003") as List<StateroomInspection>)
                .sortedBy { it.colId }
        assertEquals(listOf("111", "112", "113"), stored.map { it.colId })
        // These are the last statuses tapped on rows 0, 1 and 2: M, then X and X.
        assertEquals(listOf("M", "X", "X"), stored.map { it.statusTxt })
        // Only the X columns are stored as done; the M column keeps 0.
        assertEquals(listOf("0", "1", "1"), stored.map { it.isDone })
        for (inspection in stored) {
            assertFalse(inspection.isSync)
            assertNotNull(inspection.modifiedDate)
            // Every inspection is stored with section 11 and project A.
            assertEquals(listOf("11", BackendStub.PROJECT_A), listOf(inspection.sectionId, inspection.projectId))
        }
    }
}
