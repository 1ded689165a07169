/*
 * Runs the main dashboard under Robolectric against a stub backend that logs each request path,
 * with the device granted and a user logged in before every test. The tests drive the project
 * picker dialog (tagged "create dialog"), the tool tiles and the navigation drawer, advancing the
 * main looper by hand so that delayed work such as the picker's filtering and dismissal runs.
 * After a project is picked, the download chain's results are checked in the Realm store through
 * SyncDBTransaction, and the stub is stopped after each test.
 */
package com.ralviria.ctrain_android

import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.ralviria.ctrain_android.business.ApplicationClass
import com.ralviria.ctrain_android.constants.DatabaseConstants
import com.ralviria.ctrain_android.controllers.cabinList.ActivityCabinList
import com.ralviria.ctrain_android.controllers.commonViews.DialogFragmentOptionSelection
import com.ralviria.ctrain_android.controllers.graphs.ActivityGraphs
import com.ralviria.ctrain_android.controllers.mainDashboard.ActivityMainDashboard
import com.ralviria.ctrain_android.controllers.reports.ActivityReports
import com.ralviria.ctrain_android.dao.SyncDBTransaction
import com.ralviria.ctrain_android.models.Attachment
import com.ralviria.ctrain_android.models.Section
import com.ralviria.ctrain_android.models.Stateroom
import com.ralviria.ctrain_android.models.StateroomComment
import com.ralviria.ctrain_android.models.StateroomInspection
import com.ralviria.ctrain_android.services.DashboardAPIRequestService
import com.ralviria.ctrain_android.stubs.backend.BackendStub

import io.realm.RealmObject

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DashboardJobTest {

    private lateinit var backend: BackendStub
    private lateinit var db: SyncDBTransaction<RealmObject>
    private val app get() = ApplicationClass.instance!!

    @Before
    fun setUp() {
        backend = TestHost.startBackend()
        TestHost.grantDevice()
        TestHost.logIn()
        db = SyncDBTransaction(app)
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * Advances the paused main looper by the given time, running every task posted within that
     * span, delayed ones included.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Reads the names of the rows currently attached as children, which are only the laid-out
     * rows, not every adapter item.
     */
    private fun names(list: RecyclerView) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvItemName).text.toString() }

    @Test
    fun downloadChainShowsPickerAndPickingDownloadsTheProject() {
        val dashboard = Robolectric.buildActivity(ActivityMainDashboard::class.java).setup().get()
        val fm = dashboard.supportFragmentManager
        // idleUntil's result is asserted, so a picker that never appears fails here instead of
        // timing out later.
        assertTrue(TestHost.idleUntil { fm.findFragmentByTag("create dialog") != null })
        // Only the last path segment of each logged request is compared: login, project list,
        // status and section columns, in that order, before the picker shows.
        assertEquals(listOf("Login_v2", "getProjectListByUserModuleV2", "getStatus", "getSectionColumns"),
                backend.requestLog.map { it.substringAfterLast('/') })
        // Half a second of looper time lets the dialog's delayed work run before its list is read.
        idleFor(500)

        val picker = fm.findFragmentByTag("create dialog") as DialogFragmentOptionSelection
        val items = picker.view!!.findViewById<RecyclerView>(R.id.rvItems)
        assertEquals(listOf("MV Aurora", "MV Borealis"), names(items))
        val search = picker.view!!.findViewById<EditText>(R.id.etSearch)
        // The filter ignores case: the upper-case query still keeps MV Borealis.
        search.setText("BOR")
        idleFor(100)
        assertEquals(listOf("MV Borealis"), names(items))
        // Clearing the query restores both rows.
        search.setText("")
        idleFor(100)
        assertEquals(listOf("MV Aurora", "MV Borealis"), names(items))

        // Tapping the first row (MV Aurora) ticks it and saves it as the current project at once,
        // before the download has finished.
        items.getChildAt(0).performClick()
        idleFor(100)
        assertEquals(View.VISIBLE, items.getChildAt(0).findViewById<ImageView>(R.id.ivSelection).visibility)
        assertEquals(BackendStub.PROJECT_A, app.shipId)
        assertEquals("MV Aurora", app.shipName)
        assertEquals("MV Aurora", dashboard.findViewById<TextView>(R.id.tvProject).text.toString())

        // Sections are the chain's last step.
        assertTrue(TestHost.idleUntil { !db.getAll(Section::class.java).isNullOrEmpty() })
        idleFor(500)
        // By now the dialog has dismissed itself; no test code closes it.
        assertNull(fm.findFragmentByTag("create dialog"))
        // Staterooms are compared as a sorted list, so a duplicate row would fail; the other
        // classes are compared as sets or by membership.
        val rooms = db.getAll(Stateroom::class.java)!!.map { (it as Stateroom).id }
        assertEquals(listOf("1001", "1002", "1003", "1004", "1101", "1102", "1103"), rooms.sortedBy { it })
        val values = db.getAll(StateroomInspection::class.java)!!.map { it as StateroomInspection }
        assertEquals(setOf("3001", "3002", "3003", "3004", "3005", "3006"), values.map { it.id }.toSet())
        // Every downloaded inspection is stored as synced and tagged with the chosen project, so
        // none of them counts as pending.
        assertTrue(values.all { it.isSync && it.projectId == BackendStub.PROJECT_A })
        assertEquals(setOf("5001", "5002", "5003"), db.getAll(Attachment::class.java)!!.map { (it as Attachment).id }.toSet())
        assertTrue(db.getAll(StateroomComment::class.java)!!.map { (it as StateroomComment).id }.contains("4001"))
        assertEquals(setOf("11", "12"), db.getAll(Section::class.java)!!.map { (it as Section).id }.toSet())
        // Confirms that sections are requested last, which is what the wait above relies on.
        assertTrue(backend.requestLog.last().endsWith("getSections"))
    }

    @Test
    fun pickerKeepsOneProjectSelectedAcrossClicksAndSearches() {
        val dashboard = Robolectric.buildActivity(ActivityMainDashboard::class.java).setup().get()
        val fm = dashboard.supportFragmentManager
        assertTrue(TestHost.idleUntil { fm.findFragmentByTag("create dialog") != null })
        idleFor(500)
        val picker = fm.findFragmentByTag("create dialog")!!
        val items = picker.view!!.findViewById<RecyclerView>(R.id.rvItems)
        // The list has a fixed size, so its changed rows are bound on the next real layout pass.
        fun row(position: Int) = items.requestLayout().let { TestHost.row(items, position) }
        // Gives one entry per adapter item, true where its tick is visible; each row goes through
        // row, so it is laid out before it is read.
        fun ticks() = (0 until items.adapter!!.itemCount).map {
            row(it).findViewById<ImageView>(R.id.ivSelection).visibility == View.VISIBLE
        }

        // The picker stays open for a moment after a tap, so a second tap can come in.
        row(0).performClick()
        row(1).performClick()
        // The second tap moves the tick, so exactly one project stays selected.
        assertEquals(listOf(false, true), ticks())

        // After filtering to AUR, only MV Aurora is left at position 0; tapping it leaves it as
        // the sole tick and the current project.
        picker.view!!.findViewById<EditText>(R.id.etSearch).setText("AUR")
        row(0).performClick()
        assertEquals(listOf(true), ticks())
        assertEquals("MV Aurora", app.shipName)
    }

    @Test
    fun anotherProjectsValuesStartAtTheFirstPageWhenItsCabinsFail() {
        // Gives the value download a second page before the first project is fetched.
        TestHost.addSecondValuePage(backend)
        val dashboard = TestHost.downloadProjects("MV Aurora")
        fun stored(id: String) = db.getDynamicRealmObject(StateroomInspection::class.java, DatabaseConstants.KEY_ID, id) != null
        // The first project's download is complete before the failure is set up.
        assertTrue(stored("40520"))

        // From here on, the cabin list request fails.
        backend.failOn("getStateRoomLists")
        // Tapping the project name reopens the picker.
        dashboard.findViewById<View>(R.id.tvProject).performClick()
        assertTrue(TestHost.idleUntil { TestHost.pickerRow(dashboard, "MV Borealis") != null })
        TestHost.pickerRow(dashboard, "MV Borealis")!!.performClick()
        // Borealis's inspection 3007 must still be stored even though its cabin request failed;
        // idleUntil keeps running the looper until it appears.
        assertTrue(TestHost.idleUntil { stored("3007") })
    }

    @Test
    fun toolTilesOpenTheirScreensOnceAProjectIsChosen() {
        val dashboard = Robolectric.buildActivity(ActivityMainDashboard::class.java).setup().get()
        // Waits for the picker only so that startup work is done; the result is not asserted here.
        TestHost.idleUntil { dashboard.supportFragmentManager.findFragmentByTag("create dialog") != null }
        val tiles = dashboard.findViewById<RecyclerView>(R.id.rvTools)
        val icons = listOf(R.drawable.ic_list, R.drawable.ic_graph, R.drawable.ic_reports)
        // Three tiles in order (cabin list, graphs, reports), each named from array_tools and
        // drawn with its own icon.
        assertEquals(3, tiles.childCount)
        for (i in 0 until 3) {
            val tile = tiles.getChildAt(i)
            assertEquals(dashboard.resources.getStringArray(R.array.array_tools)[i],
                    tile.findViewById<TextView>(R.id.tvToolName).text.toString())
            assertEquals(icons[i], shadowOf(tile.findViewById<ImageView>(R.id.ivToolIcon).drawable).createdFromResId)
        }

        // With no project saved, a tile only shows a toast and starts nothing.
        tiles.getChildAt(0).performClick()
        assertEquals(dashboard.getString(R.string.please_select_a_project), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(dashboard).nextStartedActivity)

        // saveShipId sets the current project directly, so no picker or download is involved.
        app.saveShipId("MV Aurora", BackendStub.PROJECT_A)
        val screens = listOf(ActivityCabinList::class.java, ActivityGraphs::class.java, ActivityReports::class.java)
        // Tile i must open screens[i]; nextScreen reads the next started activity, so each click
        // is checked before the next one.
        for (i in 0 until 3) {
            tiles.getChildAt(i).performClick()
            assertEquals(screens[i].name, TestHost.nextScreen(dashboard))
        }
    }

    @Test
    fun drawerCountsPendingRowsAndStartsTheSync() {
        val dashboard = Robolectric.buildActivity(ActivityMainDashboard::class.java).setup().get()
        TestHost.idleUntil { dashboard.supportFragmentManager.findFragmentByTag("create dialog") != null }
        // The header shows the logged-in user's name, the stub's email and a build and version
        // line.
        assertEquals("Ana Reyes", dashboard.findViewById<TextView>(R.id.tvUsername).text.toString())
        assertEquals(BackendStub.EMAIL, dashboard.findViewById<TextView>(R.id.tvEmail).text.toString())
        assertEquals("BUILD 7 VERSION 1.4.2", dashboard.findViewById<TextView>(R.id.tvBuildVersion).text.toString())

        val shadowApp = shadowOf(RuntimeEnvironment.getApplication())
        val menu = dashboard.findViewById<NavigationView>(R.id.nav_view).menu
        // Sync with nothing pending starts no service and shows a snackbar instead.
        menu.performIdentifierAction(R.id.navActionItemSync, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowApp.nextStartedService)
        assertEquals(dashboard.getString(R.string.sync_error_no_item_to_sync),
                dashboard.findViewById<TextView>(R.id.snackbar_text).text.toString())

        // One inspection changed on the device, stored as the cabin details screen stores it.
        val inspection = StateroomInspection()
        // Only id, list, column, status and isSync are set; isSync false is what makes the row
        // pending.
        inspection.id = "17000000000001"
        inspection.listid = "1002"
        inspection.colId = "112"
        inspection.statusTxt = "M"
        inspection.isSync = false
        db.add(inspection)

        // Opens the drawer without animation; the counters are read only after it opens.
        dashboard.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        val counters = listOf(R.id.navActionItemSync, R.id.navAttachment, R.id.navCommentItemSync)
                .map { (menu.findItem(it).actionView as TextView).text.toString() }
        // One pending inspection, no attachments and no comments, in the order of the three menu
        // items.
        assertEquals(listOf("1", "0", "0"), counters)

        // The attachment item starts DashboardAPIRequestService, checked through the component
        // class name of the next started service.
        menu.performIdentifierAction(R.id.navAttachment, 0)
        assertEquals(DashboardAPIRequestService::class.java.name, shadowApp.nextStartedService.component!!.className)
    }
}
