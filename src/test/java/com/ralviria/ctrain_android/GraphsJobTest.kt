/*
 * Checks the graphs screen's pie chart and stacked bar charts against the stub backend's seed
 * data, after both projects are downloaded with MV Aurora picked last so that it is current.
 * Helpers read the first bar data set, its stacked y values and its formatted x labels. Other
 * helpers select a tab and idle the looper so the chosen chart is drawn, and send a down and up
 * touch pair as a tap. The last test turns pie slice taps into report screens and builds one
 * report to count its rows.
 */
package com.ralviria.ctrain_android

import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.support.design.widget.TabLayout
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.BarDataSet
import com.ralviria.ctrain_android.business.ApplicationClass
import com.ralviria.ctrain_android.controllers.graphs.ActivityGraphs
import com.ralviria.ctrain_android.controllers.reports.ActivityReports
import com.ralviria.ctrain_android.stubs.backend.BackendStub

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Expected values come from backend-seed.json. Project 101 "MV Aurora": staterooms 7001-7004 in
 * section 11 "Deck 7 Cabins" (3 columns) and 8001-8003 in section 12 "Deck 8 Suites" (3 columns);
 * one handover comment (7001). Inspections: section 11 X,X,F,M; section 12 X,M. Project 102
 * "MV Borealis": 5001-5002 in section 21 "Deck 5 Cabins" (2 columns), no handover, one X.
 */
@RunWith(RobolectricTestRunner::class)
class GraphsJobTest {

    private lateinit var backend: BackendStub
    private lateinit var graphs: ActivityGraphs

    @Before
    fun setUp() {
        backend = TestHost.startBackend()
        TestHost.grantDevice()
        // Borealis is downloaded first and Aurora last, so Aurora is the current project when the
        // graphs screen opens.
        val dashboard = TestHost.downloadProjects("MV Borealis", "MV Aurora")
        assertEquals(BackendStub.PROJECT_A, ApplicationClass.instance!!.shipId)
        // The graphs screen starts from the intent that the dashboard's Graphs tile launches.
        graphs = Robolectric.buildActivity(ActivityGraphs::class.java,
                TestHost.openTool(dashboard, "Graphs")).setup().get()
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * Returns one list per bar, holding its stacked values in stack order; a bar without stacked
     * values fails here.
     */
    private fun bars(id: Int): List<List<Float>> =
            dataSet(id).values.map { entry -> entry.yVals!!.toList() }

    private fun dataSet(id: Int) = graphs.findViewById<BarChart>(id).data!!.dataSets[0] as BarDataSet

    private fun xLabels(id: Int): List<String> {
        val chart = graphs.findViewById<BarChart>(id)
        // Labels come from the x axis formatter applied to each entry's x, so they match what the
        // chart draws under each bar.
        return dataSet(id).values.map { chart.xAxis.valueFormatter!!.getFormattedValue(it.x, chart.xAxis) }
    }

    /**
     * Down and up share one time and one point, so the chart sees a tap with no movement.
     */
    private fun tap(view: View, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0))
    }

    private fun selectTab(index: Int) {
        graphs.findViewById<TabLayout>(R.id.tabsGraphType).getTabAt(index)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun statusPieShowsCompletedAgainstNotCompleted() {
        assertEquals("MV Aurora", graphs.findViewById<TextView>(R.id.tvProject).text.toString())
        val set = graphs.findViewById<PieChart>(R.id.pieChartStatus).data!!.dataSet!!
        assertEquals(listOf("Completed", "Not Completed"), set.values.map { it.label })
        // 1 of the 7 staterooms has a handover comment
        assertEquals(listOf(1f, 6f), set.values.map { it.value })
        // The first colour is for Completed and the second for Not Completed.
        assertEquals(listOf(Color.parseColor("#66bb6a"), Color.parseColor("#ef5350")), set.colors)
    }

    @Test
    fun barChartsStackPerSectionAndRedrawForAnotherProject() {
        selectTab(1)
        assertEquals(View.VISIBLE, graphs.findViewById<View>(R.id.barChartSectionStatus).visibility)
        assertEquals(View.GONE, graphs.findViewById<View>(R.id.pieChartStatus).visibility)
        assertEquals(listOf("Deck 7 Cabins", "Deck 8 Suites"), xLabels(R.id.barChartSectionStatus))
        // Deck 7 has 1 completed of 4 staterooms, leaving 3; Deck 8 has no handover comment, so 0
        // and 3.
        assertEquals(listOf(listOf(1f, 3f), listOf(0f, 3f)), bars(R.id.barChartSectionStatus))
        assertArrayEquals(arrayOf("Completed", "Not Completed"), dataSet(R.id.barChartSectionStatus).stackLabels)

        selectTab(2)
        assertEquals(View.VISIBLE, graphs.findViewById<View>(R.id.barChartRequestCount).visibility)
        assertEquals(listOf("Deck 7 Cabins", "Deck 8 Suites"), xLabels(R.id.barChartRequestCount))
        // inspected, fixing, missing, remaining (staterooms x columns - the three)
        assertEquals(listOf(listOf(2f, 1f, 1f, 8f), listOf(1f, 0f, 1f, 7f)), bars(R.id.barChartRequestCount))
        assertArrayEquals(arrayOf("Inspected", "Fixing Needed", "Item Missing", "Remaining"),
                dataSet(R.id.barChartRequestCount).stackLabels)

        // Picking MV Borealis in the graphs' own picker redraws the visible chart for it.
        graphs.findViewById<View>(R.id.tvProject).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        TestHost.pickerRow(graphs, "MV Borealis")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The picker inside the graphs screen also changes the app's current project.
        assertEquals(BackendStub.PROJECT_B, ApplicationClass.instance!!.shipId)
        assertEquals(listOf("Deck 5 Cabins"), xLabels(R.id.barChartRequestCount))
        // Deck 5 has one X, and 2 rooms × 2 columns = 4, less 1, leaves 3.
        assertEquals(listOf(listOf(1f, 0f, 0f, 3f)), bars(R.id.barChartRequestCount))
        selectTab(1)
        // Borealis has no handover comment, so both of its staterooms are Not Completed.
        assertEquals(listOf(listOf(0f, 2f)), bars(R.id.barChartSectionStatus))
        selectTab(0)
        val pie = graphs.findViewById<PieChart>(R.id.pieChartStatus).data!!.dataSet!!.values
        // The zero Completed slice is left out, leaving a single slice.
        assertEquals(listOf("Not Completed" to 2f), pie.map { it.label to it.value })
    }

    @Test
    fun sliceTapOpensReportsWithItsLabel() {
        val pie = graphs.findViewById<PieChart>(R.id.pieChartStatus)
        // Laying the chart out at 400 by 400 gives the taps real coordinates.
        pie.layout(0, 0, 400, 400)
        // Slices run clockwise from the top: Completed (1 of 7) just right of it, Not Completed below.
        tap(pie, 5f, 5f)
        // The corner tap lies outside the pie's circle, so it hits no slice and starts nothing.
        assertNull(shadowOf(graphs).nextStartedActivity)
        // Just right of the top falls inside the Completed slice, which covers a seventh of the
        // circle.
        tap(pie, 210f, 20f)
        assertEquals("Completed", shadowOf(graphs).nextStartedActivity.getStringExtra("selected-filter"))
        tap(pie, 200f, 350f)
        // The tapped slice's label is shown as a toast and sent to the reports screen as the
        // selected-filter extra.
        assertEquals("Not Completed", ShadowToast.getTextOfLatestToast())
        val intent = shadowOf(graphs).nextStartedActivity
        assertEquals(ActivityReports::class.java.name, intent.component!!.className)
        assertEquals("Not Completed", intent.getStringExtra("selected-filter"))

        // The report opened from a slice lists inspected items too (6 of project 101).
        val reports = Robolectric.buildActivity(ActivityReports::class.java, intent).setup().get()
        // Six rows in all: 4 inspections in section 11 and 2 in section 12, with inspected ones
        // included.
        assertEquals(6, TestHost.layOut(reports.findViewById(R.id.rvInspection)).size)

        graphs.findViewById<View>(R.id.btnViewList).performClick()
        // The View List button opens the reports screen with an empty filter rather than a slice
        // label.
        assertEquals("", shadowOf(graphs).nextStartedActivity.getStringExtra("selected-filter"))
    }
}
