/*
 * Shows three charts for the currently selected project, all built from local database queries
 * made through SyncDBTransaction: a pie of completed against not-completed staterooms, a stacked
 * bar per section of the same split, and a stacked bar per section of inspection-status counts
 * plus the items still remaining. initData must run before initViews, because initViews and every
 * chart builder read the lateinit lists and the database helper that initData creates. Selecting a
 * tab shows exactly one chart view and rebuilds that chart from fresh queries. Choosing a project
 * in the selection dialog stores it, reloads the sections, clears all three charts and replays the
 * current tab. Tapping a pie slice or the list button opens ActivityReports with a section id and
 * a filter label as extras.
 */
package com.ralviria.ctrain_android.controllers.graphs

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.android.volley.RequestQueue
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.ralviria.ctrain_android.R
import com.ralviria.ctrain_android.bases.BaseActivity
import com.ralviria.ctrain_android.business.ApplicationClass
import com.ralviria.ctrain_android.constants.CommonConstants
import com.ralviria.ctrain_android.controllers.commonViews.DialogFragmentOptionSelection
import com.ralviria.ctrain_android.controllers.reports.ActivityReports
import com.ralviria.ctrain_android.dao.SyncDBTransaction
import com.ralviria.ctrain_android.interfaces.ErrorResponseHandler
import com.ralviria.ctrain_android.interfaces.RecyclerViewClickListener
import com.ralviria.ctrain_android.models.GraphItem
import com.ralviria.ctrain_android.models.Project
import com.ralviria.ctrain_android.models.Section
import com.ralviria.ctrain_android.models.SectionColumn
import com.ralviria.ctrain_android.models.Stateroom
import com.ralviria.ctrain_android.models.StateroomComment
import com.ralviria.ctrain_android.models.StateroomInspection

import io.realm.RealmObject
import kotlinx.android.synthetic.main.activity_graphs.*

import java.util.Random

/**
 * Acts as its own tab, click, recycler-item and chart-selection listener, so each callback below
 * is wired up by passing this.
 */
class ActivityGraphs : BaseActivity(), TabLayout.OnTabSelectedListener,
    RecyclerViewClickListener<Any>, OnChartValueSelectedListener {

    /**
     * All project, section, stateroom, comment and inspection lookups in this screen go through
     * this helper.
     */
    private lateinit var syncDBTransaction: SyncDBTransaction<RealmObject>
    /**
     * Starts as the first tab in initTabLayoutItems and is replayed after a project change;
     * onTabSelected unwraps it with !!, so it has to be non-null by then.
     */
    private var selectedTab: TabLayout.Tab? = null
    /**
     * Filled from applicationClass.shipId by initSectionList and read by both bar-chart builders,
     * one bar row per section.
     */
    private lateinit var sectionList: MutableList<Section>
    /**
     * Assigned only in setViews or handleSelectedProject; the chart builders read its shipCode,
     * and reading it before either has assigned it throws UninitializedPropertyAccessException.
     */
    private lateinit var selectedProject: Project
    private lateinit var projectList: MutableList<Project>
    /**
     * One row per section for the completed/not-completed stacked chart, rebuilt from empty on
     * each call to getBarChartData.
     */
    private lateinit var sectionStatusGraph: MutableList<GraphItem>
    /**
     * One row per section for the status-count stacked chart, rebuilt from empty on each call to
     * getRequestCountBarChartData.
     */
    private lateinit var requestCountGraph: MutableList<GraphItem>
    private var selectedSection: Section? = null
    private lateinit var applicationClass: ApplicationClass
    private lateinit var requestQueue: RequestQueue
    private lateinit var errorResponseHandler: ErrorResponseHandler

    private lateinit var pieDataSet: PieDataSet
    private lateinit var pieData: PieData
    private lateinit var pieStatusLabelList: MutableList<String>
    /**
     * Pie entries only; the bar builders declare local lists with the same name that shadow this
     * field.
     */
    private lateinit var entryList: MutableList<PieEntry>
    private lateinit var graphItemList: MutableList<GraphItem>
    private lateinit var inspectionList: MutableList<StateroomInspection>
    /**
     * Label of the last tapped slice, sent as the "selected-filter" extra; the list button resets
     * it before navigating.
     */
    private var selectedPie: String = ""

    /**
     * Only pieChartStatus registers this listener (see initListeners), so the entry is cast to
     * PieEntry. Its label is one of the two status strings built in getPieChartByStatus.
     */
    override fun onValueSelected(entry: Entry?, h: Highlight?) {
        val selectedEntry = entry as PieEntry
        Toast.makeText(applicationContext, selectedEntry.label, Toast.LENGTH_SHORT).show()
        selectedPie = selectedEntry.label
        goToPage(ActivityReports::class.java)
    }

    override fun onNothingSelected() {
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    /**
     * Picks the branch by comparing the tab's text with string resources, so tab titles must match
     * those strings exactly. A title that matches none leaves the views unchanged. Each branch
     * hides the other two charts before rebuilding its own, and the method is also called directly
     * to redraw after a project change.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        selectedTab = tab

        when (tab!!.text) {

            getString(R.string.graphs_by_status) -> {
                pieChartStatus.visibility = View.VISIBLE
                barChartSectionStatus.visibility = View.GONE
                barChartRequestCount.visibility = View.GONE
                getPieChartByStatus()
            }

            getString(R.string.graphs_by_section_status) -> {
                pieChartStatus.visibility = View.GONE
                barChartSectionStatus.visibility = View.VISIBLE
                barChartRequestCount.visibility = View.GONE
                getBarChartData()
            }

            getString(R.string.graphs_section_request_count) -> {
                pieChartStatus.visibility = View.GONE
                barChartSectionStatus.visibility = View.GONE
                barChartRequestCount.visibility = View.VISIBLE
                getRequestCountBarChartData()
            }

            else -> {
            }

        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_graphs
    }

    /**
     * The base handler runs first, then the two views registered in initListeners are handled
     * here.
     */
    override fun onClick(view: View) {
        super.onClick(view)

        when (view.id) {
            R.id.btnViewList -> {
                selectedPie = ""
                goToPage(ActivityReports::class.java)
            }

            R.id.tvProject -> {
                showProjectSelection()
            }
        }
    }

    /**
     * Fed by the project selection dialog; any object that is not a Project is ignored. The order
     * matters: the project and ship id are saved first, the sections are reloaded for that ship,
     * all three charts are cleared so no stale bars or labels survive, and then the current tab is
     * rebuilt.
     */
    override fun onRecyclerItemClick(position: Int, obj: Any) {
        if (obj is Project) {
            handleSelectedProject(obj)

            initSectionList()
            resetBarChartRequestCount()
            resetBarChartSectionStatus()
            resetPieChartStatus()
            onTabSelected(selectedTab)
        }
    }

    /**
     * Creates every list up front so the later clear() and addAll() calls never hit an
     * uninitialized lateinit property.
     */
    override fun initData(data: Intent) {
        applicationClass = ApplicationClass.instance!!
        syncDBTransaction = SyncDBTransaction(applicationContext)
        requestQueue = applicationClass.getRequestQueue()
        sectionList = mutableListOf()
        projectList = mutableListOf()
        pieStatusLabelList = mutableListOf()
        entryList = mutableListOf()
        inspectionList = mutableListOf()
        graphItemList = mutableListOf()
        sectionStatusGraph = mutableListOf()
        requestCountGraph = mutableListOf()
    }

    /**
     * The tab listener is attached before the first chart is drawn. initSectionList unwraps shipId
     * with !!, so this throws when no ship id has been stored.
     */
    override fun initViews() {
        initActionBar()
        initTabLayoutItems()
        initSectionList()
        setViews()
        initListeners()
    }

    /**
     * Looks up the project whose shipCode equals the stored ship id, shows its name and then draws
     * the status pie. The pie is drawn whichever tab the layout shows first.
     */
    private fun setViews() {
        applicationClass.shipId?.let {
            val projectQueryResult =
                    syncDBTransaction.getDynamicRealmObject(
                        Project::class.java,
                        "shipCode",
                        it
                    )
            // A null lookup result leaves selectedProject unchanged, so the next line and the pie
            // builder rely on an earlier assignment.
            projectQueryResult?.let { result ->  selectedProject = result as Project }
            tvProject.text = selectedProject.projectName
        }

        getPieChartByStatus()
    }

    private fun initListeners() {
        btnViewList.setOnClickListener(this)
        tvProject.setOnClickListener(this)
        pieChartStatus.setOnChartValueSelectedListener(this)
    }

    /**
     * Persists the project name and ship code through applicationClass; both are unwrapped with
     * !!, so a project lacking either throws here.
     */
    private fun handleSelectedProject(project: Project) {
        selectedProject = project
        applicationClass.saveShipId(
            selectedProject.projectName!!,
            selectedProject.shipCode!!
        )
        tvProject.text = selectedProject.projectName
    }

    /**
     * The bundle tells the dialog to list projects and which screen opened it. A Project the
     * dialog hands back arrives in onRecyclerItemClick.
     */
    private fun showProjectSelection() {
        Bundle().apply {
            putInt(CommonConstants.DATA_KEY_OPTION_TYPE, CommonConstants.OPTION_TYPE_PROJECT)
            putInt(CommonConstants.DATA_KEY_ACTIVITY, CommonConstants.ACTIVITY_GRAPH)
            showOption(this)
        }
    }

    private fun showOption(bundle: Bundle) {
        val dialogFragmentOption =
            DialogFragmentOptionSelection.createInstance(bundle)
        dialogFragmentOption.show(supportFragmentManager, "create dialog")
    }

    /**
     * Every navigation from this screen carries the same two extras: the section id, which may be
     * null, and the pie label, which may be empty.
     */
    private fun goToPage(activityClass: Class<*>) {
        Intent(applicationContext, activityClass).apply {
            putExtra("section-id", selectedSection?.id)
            putExtra("selected-filter", selectedPie)
            startActivity(this)
        }
    }

    private fun initActionBar() {
        setSupportActionBar(toolbar)
        supportActionBar!!.let{
            it.setHomeButtonEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
            it.title = getString(R.string.dashboard_graphs)
        }
    }

    /**
     * Records tab 0 as current so a project change can replay a tab even before the user has
     * touched the tabs.
     */
    private fun initTabLayoutItems() {
        selectedTab = tabsGraphType.getTabAt(0)
        tabsGraphType.addOnTabSelectedListener(this)
    }

    /**
     * Clears first so repeated calls after project changes do not duplicate sections. The query
     * result is cast unchecked to Section.
     */
    private fun initSectionList() {
        sectionList.clear()
        val sectionListResult = syncDBTransaction.getSectionListByProject(
            Section::class.java,
            applicationClass.shipId!!
        )
        sectionList.addAll(sectionListResult as Collection<Section>)
    }

    /**
     * Counts inspections with the given statusTxt in one section of the stored ship; a null result
     * counts as 0.
     */
    private fun getItemCountPerStatus(status: String, sectionId: String): Int {
        val inspectionListResult = syncDBTransaction.getInspectionList(
            StateroomInspection::class.java,
            "statusTxt",
            status,
            "sectionId",
            sectionId,
            applicationClass.shipId!!
        )

        return inspectionListResult?.size ?: 0
    }

    /**
     * Counts staterooms in one section of the selected project, keyed by its shipCode; a null
     * result counts as 0.
     */
    private fun getStateroomCount(sectionId: String): Int {
        val stateroomListResult = syncDBTransaction.getStateroomList(
            Stateroom::class.java,
            "projectId",
            selectedProject.shipCode!!,
            "sectionId",
            sectionId
        )

        return stateroomListResult?.size ?: 0
    }

    override fun handleNotification(message: String) {
    }

    override fun handleRefreshToken() {
    }

    override fun handleCommonAPI(requestCode: Int) {
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            android.R.id.home -> {
                onBackPressed()
                return true
            }

        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * A stateroom counts as completed when it has a handover comment with the value "1".
     * Not-completed is the project's stateroom total minus that count; for example, 40 staterooms
     * with 15 handed over give slices of 15 and 25. A slice whose count is zero is left out.
     */
    private fun getPieChartByStatus() {
        graphItemList.clear()
        val completedString = getString(R.string.graphs_completed)
        val incompleteString = getString(R.string.graphs_not_completed)

        // Staterooms with a handover comment count as completed
        val completedList = syncDBTransaction.getSoldListFromCommentObjects(
            StateroomComment::class.java,
            "handover",
            "1",
            "",
            "",
            applicationClass.shipId!!
        )

        val completedInt = completedList?.size ?: 0
        val completedItem = GraphItem().apply {
            value  = completedString
            this.count = completedInt.toFloat()
        }

        if (completedInt != 0) {
            graphItemList.add(completedItem)
        }


        val stateroomListResult = syncDBTransaction.getStateroomList(
            Stateroom::class.java,
            "projectId",
            selectedProject.shipCode!!,
            "",
            ""
        )

        val stateroomCount = stateroomListResult?.size ?: 0
        val notCompletedItem = GraphItem().apply {
            value  = incompleteString
            this.count = stateroomCount.toFloat() - completedInt
        }

        // Like the completed slice, it is left out on zero, e.g. when every stateroom is completed.
        if (stateroomCount - completedInt != 0) {
            graphItemList.add(notCompletedItem)
        }

        generatePieChart()
    }

    /**
     * Builds one entry per graph item, with its list index as the entry data. Colours follow the
     * label, matched case-insensitively: green for completed, red for not completed, and a random
     * opaque colour for any other label. With no items it only runs the animation and does not
     * hand the chart new data.
     */
    private fun generatePieChart() {
        entryList.clear()

        graphItemList.forEachIndexed { index, graphItem ->
            val pieEntry = PieEntry(graphItem.count!!, graphItem.value, index)
            entryList.add(pieEntry)
        }

        if (entryList.isEmpty()) {
            pieDataSet = PieDataSet(entryList, "")
            pieData = PieData(pieDataSet)
            pieChartStatus.animateY(1000)
        }
        else {
            pieDataSet = PieDataSet(entryList, "")

            val colors = ArrayList<Int>()
            entryList.forEach {

                when {
                    it.label.equals(getString(R.string.graphs_completed), true) -> {
                        colors.add(Color.parseColor("#66bb6a"))
                    }

                    it.label.equals(getString(R.string.graphs_not_completed), true) -> {
                        colors.add(Color.parseColor("#ef5350"))
                    }

                    else -> {
                        val random = Random()
                        colors.add(Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256)))
                    }
                }
            }

            pieDataSet.apply {
                setColors(colors)
            }

            pieData = PieData(pieDataSet)
            pieData.setValueTextColor(Color.BLACK)
            pieData.setValueTextSize(11f)
            // This changes the same dataset object that pieData already wraps, so it still
            // applies.
            pieDataSet.xValuePosition = PieDataSet.ValuePosition.INSIDE_SLICE

            pieChartStatus.run {
                legend.apply {
                    isEnabled = true
                    textColor = Color.BLACK
                    isWordWrapEnabled = true
                }

                description.isEnabled = false
                setEntryLabelColor(Color.BLACK)
                data = pieData
                isDrawHoleEnabled = false
                setCenterTextColor(Color.WHITE)
                setCenterTextSize(15f)
                animateY(1000)
            }
        }
    }

    /**
     * For each section, completed is the number of handover comments in that section and
     * not-completed is its stateroom count minus that. For example, 12 staterooms with 5 handed
     * over give 5 and 7. A section with both values zero is dropped, so a bar's position need not
     * match the section's position in sectionList.
     */
    private fun getBarChartData() {
        sectionStatusGraph.clear()

        sectionList.forEach {

            val graphItem = GraphItem()
            graphItem.value = it.colName

            val completedList = syncDBTransaction.getSoldListFromCommentObjects(
                StateroomComment::class.java,
                "handover",
                "1",
                "sectionId",
                it.id!!,
                applicationClass.shipId!!
            )

            val completedCount = completedList?.size ?: 0
            var notCompletedCount = 0

            val stateroomListResult = syncDBTransaction.getStateroomList(
                Stateroom::class.java,
                "projectId",
                selectedProject.shipCode!!,
                "sectionId",
                it.id!!
            )

            notCompletedCount = (stateroomListResult?.size ?: 0) - completedCount


            graphItem.completed = completedCount.toFloat()
            graphItem.notCompleted = notCompletedCount.toFloat()

            if (graphItem.completed != 0f || graphItem.notCompleted != 0f) {
                sectionStatusGraph.add(graphItem)
            }

        }

        generateBarChart()
    }

    /**
     * Undoes any zoom, empties the data and removes the label formatter so the old label list is
     * not used with the next data's indexes, then clears and redraws the chart.
     */
    private fun resetBarChartSectionStatus() {
        barChartSectionStatus.fitScreen()
        barChartSectionStatus.data?.clearValues()
        barChartSectionStatus.xAxis.valueFormatter = null
        barChartSectionStatus.notifyDataSetChanged()
        barChartSectionStatus.clear()
        barChartSectionStatus.invalidate()
    }

    /**
     * Empties and redraws the pie so a project change never shows the old project's slices.
     */
    private fun resetPieChartStatus() {
        pieChartStatus.data?.clearValues()
        pieChartStatus.clear()
        pieChartStatus.invalidate()
    }

    /**
     * Same reset as the section-status chart, applied to the request-count chart.
     */
    private fun resetBarChartRequestCount() {
        barChartRequestCount.fitScreen()
        barChartRequestCount.data?.clearValues()
        barChartRequestCount.xAxis.valueFormatter = null
        barChartRequestCount.notifyDataSetChanged()
        barChartRequestCount.clear()
        barChartRequestCount.invalidate()
    }

    /**
     * Each section becomes one stacked bar at x = its position in sectionStatusGraph, with
     * completed first and not-completed second. The same green and red pair is added once per
     * section, so the pair's order is what lines up with the two stack values. An empty list sets
     * empty data and returns before any axis or legend setup.
     */
    private fun generateBarChart() {
        val colors = ArrayList<Int>()
        val labelList = ArrayList<String>()
        val entryList = ArrayList<BarEntry>()

        labelList.clear()

        sectionStatusGraph.forEach {
            val group = it.value
            val entry = BarEntry(sectionStatusGraph.indexOf(it).toFloat(), floatArrayOf(it.completed!!, it.notCompleted!!), null)
            entryList.add(entry)
            colors.add(ContextCompat.getColor(applicationContext, R.color.green_inspected))
            colors.add(ContextCompat.getColor(applicationContext, R.color.red_fixing))
            labelList.add(group!!)
        }

        if (entryList.isEmpty()) {
            val barData = BarData(BarDataSet(entryList, ""))
            barChartSectionStatus.data = barData
            barChartSectionStatus.animateY(1000)
            return
        }

        val barDataSet = BarDataSet(entryList, "")
        barDataSet.apply {
            setDrawIcons(false)
            // Legend names for the two stack segments, taken in the same order as the values and
            // colours.
            stackLabels = resources.getStringArray(R.array.array_completed)
            setColors(colors)
        }

        val iBarDataSets = ArrayList<IBarDataSet>()
        iBarDataSets.add(barDataSet)

        val barData = BarData(iBarDataSets)
        barData.setValueTextColor(Color.BLACK)


        barChartSectionStatus.run {
            data = barData
            setPinchZoom(true)
            description.isEnabled = false
            description.textColor = Color.parseColor("#163875")
            // Called after the data is assigned. It limits the view to three bars at a time, and
            // the rest are reached by scrolling.
            setVisibleXRangeMaximum(3f)
            xAxis.apply {
                // Granularity 1 keeps axis values on whole numbers, and the formatter turns each
                // one into a label index.
                granularity = 1f
                valueFormatter = MyAxisValueFormatter(labelList)
            }

            legend.apply {
                isEnabled = true
                textColor = Color.parseColor("#000000")
                setDrawInside(true)
            }

            animateY(1000)
        }
    }

    /**
     * Turns an x value into a label by truncating it to an index into labelList. This assumes the
     * axis only asks for values from 0 to size minus 1, which holds while x positions are list
     * indexes.
     */
    inner class MyAxisValueFormatter(private val labelList: List<String>) : IAxisValueFormatter {
        override fun getFormattedValue(value: Float, axis: AxisBase): String {
            return labelList[value.toInt()]
        }
    }

    /**
     * For each section, the total is its stateroom count times its column count, and the remainder
     * is the total minus the X, F and M inspection counts. For example, 10 staterooms with 4
     * columns give 40; with 12, 3 and 1 counted, the remainder is 24. Unlike getBarChartData,
     * sections whose counts are all zero are kept.
     */
    private fun getRequestCountBarChartData() {
        requestCountGraph.clear()

        sectionList.forEach {
            val graphItem = GraphItem()
            graphItem.value = it.colName
            graphItem.inspectedCount = getItemCountPerStatus("X", it.id!!).toFloat()
            graphItem.fixingNeededCount = getItemCountPerStatus("F", it.id!!).toFloat()
            graphItem.itemMissingCount = getItemCountPerStatus("M", it.id!!).toFloat()

            // The number of SectionColumn rows for the section sets how many items each stateroom
            // contributes to the total.
            val columnList = syncDBTransaction.getSectionColumnList(
                SectionColumn::class.java,
                "sectionId",
                it.id!!
            )

            val columnCount = columnList?.size ?: 0
            val countByStateroom = getStateroomCount(it.id!!)
            val totalCount = (countByStateroom * columnCount).toFloat()

            val overallHandled = graphItem.inspectedCount!! + graphItem.fixingNeededCount!! +
                    graphItem.itemMissingCount!!

            graphItem.remainingCount = totalCount - overallHandled
            requestCountGraph.add(graphItem)
        }

        generateRequestCountChart()
    }

    /**
     * Each section becomes a four-part stacked bar in this order: inspected, fixing needed, item
     * missing, remaining. The green, red, yellow and blue colours follow that same order. An empty
     * list sets empty data and returns early.
     */
    private fun generateRequestCountChart() {
        val colors = ArrayList<Int>()
        val labelList = ArrayList<String>()
        val entryList = ArrayList<BarEntry>()


        labelList.clear()

        requestCountGraph.forEach {
            val group = it.value
            val entry = BarEntry(requestCountGraph.indexOf(it).toFloat(), floatArrayOf(it.inspectedCount!!, it.fixingNeededCount!!, it.itemMissingCount!!, it.remainingCount!!), null)
            entryList.add(entry)
            colors.add(ContextCompat.getColor(applicationContext, R.color.green_inspected))
            colors.add(ContextCompat.getColor(applicationContext, R.color.red_fixing))
            colors.add(ContextCompat.getColor(applicationContext, R.color.yellow_missing))
            colors.add(ContextCompat.getColor(applicationContext, R.color.blue))
            labelList.add(group!!)
        }

        if (entryList.isEmpty()) {
            val barData = BarData(BarDataSet(entryList, ""))
            barChartRequestCount.data = barData
            barChartRequestCount.animateY(1000)
            return
        }

        val barDataSet = BarDataSet(entryList, "")
        barDataSet.apply {
            setDrawIcons(false)
            // Legend names for the four stack segments, taken in the order above.
            stackLabels = resources.getStringArray(R.array.array_status)
            setColors(colors)
        }

        val iBarDataSets = ArrayList<IBarDataSet>()
        iBarDataSets.add(barDataSet)
        val barData = BarData(iBarDataSets)
        barData.setValueTextColor(Color.BLACK)

        barChartRequestCount.run {
            data = barData
            setPinchZoom(true)
            description.isEnabled = false
            description.textColor = Color.parseColor("#163875")
            setVisibleXRangeMaximum(3f)
            xAxis.apply {
                granularity = 1f
                valueFormatter = MyAxisValueFormatter(labelList)
            }

            animateY(1000)
        }

        // The legend is set up after the run block, unlike the section-status chart where this
        // happens inside it.
        barChartRequestCount.legend.apply {
            isEnabled = true
            textColor = Color.parseColor("#000000")
            setDrawInside(true)
        }

    }

}
