/*
 * Checks the reports screen of the downloaded seed project under Robolectric. The screen lists
 * inspections filtered by status, by section tab and by search text, and a filter dialog adds
 * sorting and remembers its choices. `setUp` starts the stub, grants the device, downloads the
 * project, and then builds `ActivityReports` from the intent of the dashboard's "Reports" tool, so
 * every test starts on the default list. Row taps on status views and the remark icon store
 * changes unsynced or open the remark dialog, and the tests read those changes back through
 * `SyncDBTransaction`.
 */
package com.ralviria.ctrain_android

import android.os.Looper
import android.support.design.widget.TabLayout
import android.view.View
import android.widget.Checkable
import android.widget.EditText
import android.widget.TextView

import com.ralviria.ctrain_android.controllers.cabinDetails.DialogFragmentAddRemark
import com.ralviria.ctrain_android.controllers.reports.ActivityReports
import com.ralviria.ctrain_android.controllers.reports.DialogFragmentFilter
import com.ralviria.ctrain_android.dao.SyncDBTransaction
import com.ralviria.ctrain_android.models.StateroomInspection
import com.ralviria.ctrain_android.stubs.backend.BackendStub

import io.realm.RealmObject

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

import java.util.concurrent.TimeUnit

/**
 * Seeded inspections of project 101 "MV Aurora" (backend-seed.json), as "cabin-column" status:
 * section 11 "Deck 7 Cabins": 7001-Bathroom X, 7001-Bedroom M (qty 2), 7002-Bathroom F,
 * 7002-Balcony X; section 12 "Deck 8 Suites": 8001-Living Area X, 8002-Bathroom M.
 */
@RunWith(RobolectricTestRunner::class)
class ReportsJobTest {

    private lateinit var backend: BackendStub
    /**
     * Built in `setUp` from the intent of the dashboard's "Reports" tool.
     */
    private lateinit var reports: ActivityReports

    @Before
    fun setUp() {
        backend = TestHost.startBackend()
        TestHost.grantDevice()
        val dashboard = TestHost.downloadProjects("MV Aurora")
        reports = Robolectric.buildActivity(ActivityReports::class.java,
                TestHost.openTool(dashboard, "Reports")).setup().get()
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * Lays out and reads the rows again on every call, so each call reflects the latest tab,
     * search or filter.
     */
    private fun rows() = TestHost.layOut(reports.findViewById(R.id.rvInspection))

    private fun rowTexts() = rows().map { it.findViewById<TextView>(R.id.tvInspection).text.toString() }

    /**
     * Runs the main looper tasks due within `millis`; the default of 0 runs only the tasks that
     * are already due.
     */
    private fun idle(millis: Long = 0) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    private fun openFilter(): View {
        reports.findViewById<View>(R.id.tvFilter).performClick()
        idle()
        // The filter dialog is found by the tag "create dialog", the same tag the remark dialog
        // uses in the last test.
        val dialog = reports.supportFragmentManager.findFragmentByTag("create dialog")
        assertTrue(dialog is DialogFragmentFilter)
        return dialog!!.view!!
    }

    /**
     * Returns the checked state of each id in the given order; every view must be `Checkable`, or
     * the cast throws.
     */
    private fun checked(view: View, vararg ids: Int) = ids.map { (view.findViewById<View>(it) as Checkable).isChecked }

    private fun inspection(id: String) = SyncDBTransaction<RealmObject>(reports)
            .getDynamicRealmObject(StateroomInspection::class.java, "id", id) as StateroomInspection

    @Test
    fun defaultListShowsMissingAndFixingPerTabAndSearch() {
        val tabs = reports.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("All", "Deck 7 Cabins", "Deck 8 Suites"),
                (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // By default only statuses M and F are listed, so the X rows 7001-Bathroom, 7002-Balcony
        // and 8001-Living Area are missing.
        assertEquals(listOf("7001-Bedroom", "7002-Bathroom", "8002-Bathroom"), rowTexts())
        val first = rows()[0]
        assertEquals("Bedside lamp missing", first.findViewById<TextView>(R.id.tvRemarks).text.toString())
        // The count shown is the inspection's quantity, 2 for 7001-Bedroom.
        assertEquals("2", first.findViewById<TextView>(R.id.tvCount).text.toString())
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.tvCount).visibility)

        tabs.getTabAt(1)!!.select()
        idle()
        // Tab 1, "Deck 7 Cabins", drops the section 12 row 8002-Bathroom.
        assertEquals(listOf("7001-Bedroom", "7002-Bathroom"), rowTexts())

        val search = reports.findViewById<EditText>(R.id.etSearch)
        // "shower" matches only 7002-Bathroom, so the search looks at remark text regardless of
        // case; "7001" then matches the cabin name.
        search.setText("shower")
        assertEquals(listOf("7002-Bathroom"), rowTexts())
        search.setText("7001")
        assertEquals(listOf("7001-Bedroom"), rowTexts())
        search.setText("")
        // Clearing the search gives back the 2 rows of the selected tab, not all 3, so the search
        // works within the tab.
        assertEquals(2, rows().size)
    }

    @Test
    fun filterDialogRestoresStateAndReloadsSortedAndFiltered() {
        var filter = openFilter()
        // By default Missing and Fixing are checked, Inspected is not, and no sort is chosen.
        assertEquals(listOf(false, true, true), checked(filter, R.id.rbInspected, R.id.rbMissing, R.id.rbFixingNeeded))
        assertEquals(listOf(false, false, false, false), checked(filter,
                R.id.rbAscending, R.id.rbDescending, R.id.rbDateAscending, R.id.rbDateDescending))

        // Each click toggles one choice: Missing and Fixing off, Inspected on, and A-Z on.
        for (id in listOf(R.id.rbMissing, R.id.rbFixingNeeded, R.id.rbInspected, R.id.rbAscending)) {
            filter.findViewById<View>(id).performClick()
        }
        filter.findViewById<View>(R.id.btnApplyFilter).performClick()
        // Inspected only, A-Z by column name
        assertEquals(listOf("7002-Balcony", "7001-Bathroom", "8001-Living Area"), rowTexts())
        idle(500)
        // After the idle, the dialog is gone from the fragment manager.
        assertEquals(null, reports.supportFragmentManager.findFragmentByTag("create dialog"))

        filter = openFilter()
        // Reopening the dialog restores the choices last applied.
        assertEquals(listOf(true, false, false), checked(filter, R.id.rbInspected, R.id.rbMissing, R.id.rbFixingNeeded))
        assertEquals(listOf(true, false, false, false), checked(filter,
                R.id.rbAscending, R.id.rbDescending, R.id.rbDateAscending, R.id.rbDateDescending))
    }

    @Test
    fun applyWithNoStatusShowsErrorAndStaysOpen() {
        val filter = openFilter()
        filter.findViewById<View>(R.id.rbMissing).performClick()
        filter.findViewById<View>(R.id.rbFixingNeeded).performClick()
        filter.findViewById<View>(R.id.btnApplyFilter).performClick()
        // Applying with every status unchecked shows this toast instead of applying the filter.
        assertEquals(reports.getString(R.string.error_status_cannot_be_empty), ShadowToast.getTextOfLatestToast())
        idle(500)
        val dialog = reports.supportFragmentManager.findFragmentByTag("create dialog") as DialogFragmentFilter
        assertTrue(dialog.dialog!!.isShowing)
        // The dialog stays open and the list keeps its 3 default rows.
        assertEquals(3, rows().size)
    }

    @Test
    fun statusTapAndDoneMarkerAreStoredUnsynced() {
        // Row 0 is 7001-Bedroom, inspection 3002; tapping Fixing sets its status to "F", keeps
        // `isDone` at "0", marks it unsynced and changes its modified date.
        rows()[0].findViewById<View>(R.id.tvFixing).performClick()
        val changed = inspection("3002")
        assertEquals("F", changed.statusTxt)
        assertEquals("0", changed.isDone)
        assertFalse(changed.isSync)
        assertNotEquals("2024-03-01 09:05:00", changed.modifiedDate)

        // Row 1 is 7002-Bathroom, inspection 3003; tapping its status view sets `isDone` to "1".
        rows()[1].findViewById<View>(R.id.viewStatus).performClick()
        val done = inspection("3003")
        assertEquals("1", done.isDone)
        assertFalse(done.isSync)
        // Only these 2 inspections are pending upload.
        assertEquals(2, SyncDBTransaction<RealmObject>(reports).getUnsyncObjects(StateroomInspection::class.java)!!.size)

        // The remark icon opens the remark dialog for that inspection.
        rows()[2].findViewById<View>(R.id.ivAddRemarks).performClick()
        idle()
        val remark = reports.supportFragmentManager.findFragmentByTag("create dialog")
        assertTrue(remark is DialogFragmentAddRemark)
        // Row 2 is 8002-Bathroom, inspection 3006; its id reaches the remark dialog under the
        // argument "inspection-id", and opening the dialog leaves the row synced.
        assertEquals("3006", remark!!.arguments!!.getString("inspection-id"))
        assertTrue(inspection("3006").isSync)
    }
}
