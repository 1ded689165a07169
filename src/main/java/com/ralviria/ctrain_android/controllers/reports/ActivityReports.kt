/*
 * Shows a report screen listing stateroom inspection records for the current ship, narrowed by a
 * section tab, a set of status filters, a sort key and a search box. initData resolves the project
 * from the application's ship id and an optional section from the intent, and seeds the filter
 * list. initViews then builds the toolbar, list, listeners and tabs, and loads the list. Each
 * reload clears the shared inspection list and queries the local database again with
 * selectedProject, selectedSection, selectedFilterList and selectedSort. Row clicks either open
 * the add-remark dialog or store the inspection again as unsynced.
 */
package com.ralviria.ctrain_android.controllers.reports

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View

import com.android.volley.RequestQueue
import com.ralviria.ctrain_android.R
import com.ralviria.ctrain_android.bases.BaseActivity
import com.ralviria.ctrain_android.business.ApplicationClass
import com.ralviria.ctrain_android.constants.CommonConstants
import com.ralviria.ctrain_android.constants.DatabaseConstants
import com.ralviria.ctrain_android.controllers.cabinDetails.DialogFragmentAddRemark
import com.ralviria.ctrain_android.controllers.commonViews.DialogFragmentOptionSelection
import com.ralviria.ctrain_android.dao.SyncDBTransaction
import com.ralviria.ctrain_android.helpers.DateHelper
import com.ralviria.ctrain_android.interfaces.ErrorResponseHandler
import com.ralviria.ctrain_android.interfaces.RecyclerViewClickListener
import com.ralviria.ctrain_android.models.Project
import com.ralviria.ctrain_android.models.Section
import com.ralviria.ctrain_android.models.SectionColumn
import com.ralviria.ctrain_android.models.Stateroom
import com.ralviria.ctrain_android.models.StateroomComment
import com.ralviria.ctrain_android.models.StateroomInspection

import io.realm.RealmObject

import kotlinx.android.synthetic.main.activity_reports.*

import java.util.ArrayList

class ActivityReports : BaseActivity(), RecyclerViewClickListener<Any>, TabLayout.OnTabSelectedListener {
    private lateinit var syncDBTransaction: SyncDBTransaction<RealmObject>
    private lateinit var selectedProject: Project
    private lateinit var errorResponseHandler: ErrorResponseHandler
    private lateinit var applicationClass: ApplicationClass
    private lateinit var sectionColumnList: MutableList<SectionColumn>
    /**
     * Holds the tabs' sections in tab order, with a built "all" section at index 0, so a tab
     * position is also an index into this list.
     */
    private lateinit var sectionList: MutableList<Section>
    /**
     * The same list object is handed to the adapter in initInspectionRecyclerView, so it is
     * cleared and refilled in place rather than replaced.
     */
    private lateinit var stateRoomInspectionList: MutableList<StateroomInspection>
    /**
     * Status values passed to the database query; filled here in initData and replaced in
     * onFilterSelected.
     */
    private lateinit var selectedFilterList: MutableList<String>

    private var selectedStateroom: Stateroom? = null
    private var selectedSection: Section? = null
    private var selectedComment: StateroomComment? = null

    private lateinit var adapterInspectionItem: AdapterInspectionReportItem<StateroomInspection>

    private var requestQueue: RequestQueue? = null
    private var itemCount = 1
    private var selectedSort = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_reports
    }

    /**
     * Must run before initViews, which reads selectedProject and the lists created here.
     */
    override fun initData(data: Intent) {
        applicationClass = ApplicationClass.instance!!
        syncDBTransaction = SyncDBTransaction(applicationContext)
        requestQueue = applicationClass.getRequestQueue()
        errorResponseHandler = ErrorResponseHandler(this)
        sectionColumnList = mutableListOf()
        sectionList = mutableListOf()
        stateRoomInspectionList = mutableListOf()
        selectedFilterList = mutableListOf()

        // selectedProject is set only when the application has a ship id and a Project with that
        // shipCode exists; otherwise it stays uninitialized and initViews fails when it reads it.
        applicationClass.shipId?.let { shipId ->
            syncDBTransaction.getDynamicRealmObject(
                Project::class.java,
                "shipCode",
                shipId)?.let {
                selectedProject = it as Project
            }
        }

        data.getStringExtra("section-id")?.let { sectionId ->
            syncDBTransaction.getDynamicRealmObject(
                Section::class.java,
                DatabaseConstants.KEY_ID,
                sectionId)?.let {
                selectedSection = it as Section
            }
        }

        // Only the presence of the extra matters here, not its value: when present, "Inspected" is
        // added to the two statuses used by default.
        if (data.getStringExtra("selected-filter") != null)  {
            // a filter was passed in: include inspected items as well
            selectedFilterList.add("Inspected")
            selectedFilterList.add("Item Missing")
            selectedFilterList.add("Fixing Needed")
        } else {
            // set default filters
            selectedFilterList.add("Item Missing")
            selectedFilterList.add("Fixing Needed")
        }


    }

    override fun initViews() {
        tvProject.text = selectedProject.projectName
        // The list and adapter are set up before the tabs, because selecting a tab in
        // initTabLayoutItems reloads through the adapter.
        initActionBar()
        initInspectionRecyclerView()
        initListeners()
        initTabLayoutItems()
        initSearchListener()
        loadLocalColumnList()
    }

    private fun initActionBar() {
        toolbar.let {
            setSupportActionBar(it)
            val actionBar = supportActionBar!!
            actionBar.setHomeButtonEnabled(true)
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = getString(R.string.dashboard_reports)
        }
    }

    private fun initInspectionRecyclerView() {
        val layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
        adapterInspectionItem = AdapterInspectionReportItem(application, stateRoomInspectionList, this)
        rvInspection.layoutManager = layoutManager
        rvInspection.adapter = adapterInspectionItem
        rvInspection.setHasFixedSize(true)
    }

    private fun initTabLayoutItems() {
        tabs.removeAllTabs()
        sectionList.clear()

        val shipId = applicationClass.shipId!!
        // A null result from the database leaves only the "all" section added below.
        syncDBTransaction.getSectionListByProject(Section::class.java, shipId)?.let {
            sectionList.addAll(it as Collection<Section>)
        }

        // Inserting the "all" section at index 0 keeps tab positions aligned with sectionList
        // indices; its id is used as the sectionId filter like that of any other section.
        sectionList.add(0, addAllSection())

        sectionList.forEach {
            tabs.addTab(tabs.newTab().setText(it.colName))
        }

        // The listener is added after the tabs, so adding them does not reload; selecting a
        // matching tab below then reloads through onTabSelected.
        tabs.addOnTabSelectedListener(this)

        // select the tab of the chosen section, otherwise default to "all"
        if (selectedSection != null) {
            // The section from the intent is matched by colName, not by id, and its tab is found
            // through its index in sectionList.
            sectionList.firstOrNull { it.colName == selectedSection!!.colName }?.let {
                tabs.getTabAt(sectionList.indexOf(it))!!.select()
            }
        } else {
            // With no section given, the "all" section becomes the current one.
            selectedSection = sectionList[0]
        }

        // For example, three stored sections plus "all" make four tabs, so the tab bar scrolls; up
        // to three tabs share a fixed width.
        if (sectionList.size > 3) {
            tabs.tabMode = TabLayout.MODE_SCROLLABLE
        } else {
            tabs.tabMode = TabLayout.MODE_FIXED
        }
    }

    private fun addAllSection(): Section {
        val mSection = Section()
        mSection.colName = getString(R.string.report_tab_all)
        mSection.id = ""
        return mSection
    }

    private fun initSearchListener() {
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Re-filters the adapter's current items on each keystroke; the database is not
                // queried again.
                adapterInspectionItem.filter(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun initListeners() {
        tvProject.setOnClickListener(this)
        tvFilter.setOnClickListener(this)
        llFilterContainer.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.tvProject -> showProjectSelection()
            R.id.tvFilter, R.id.llFilterContainer -> showFilterSelection()
        }
    }

    /**
     * A Project switches the ship, clears the section and rebuilds the whole screen; a
     * StateroomInspection with position -1 opens the remark dialog, and any other position stores
     * the inspection.
     */
    override fun onRecyclerItemClick(position: Int, `object`: Any) {
        if (`object` is Project) {
            handleSelectedProject(`object`)
            selectedSection = null
            initViews()
        } else if (`object` is StateroomInspection) {
            if (position == -1) {
                // show add remark dialog
                val stateroomInspection = `object`
                val bundle = Bundle()
                bundle.putString("list-id", stateroomInspection.listid)
                bundle.putString("column-section-id", stateroomInspection.colId)
                bundle.putString("inspection-id", stateroomInspection.id)
                bundle.putBoolean("is-stateroom", false)
                bundle.putBoolean("is-viewing", false)
                // selectedSection is set by initTabLayoutItems, either from the matched tab or to
                // the "all" section.
                bundle.putString("section-id", selectedSection!!.id)
                bundle.putInt(CommonConstants.DATA_KEY_ACTIVITY, CommonConstants.ACTIVITY_REPORT)
                showAddRemarkDialog(bundle)
            } else {
                val stateroomInspection = `object`

                // mark as not synced and store it
                if (stateroomInspection.statusTxt!! != "0") {
                    stateroomInspection.isSync = false
                    stateroomInspection.modifiedDate =
                        DateHelper.getOfflineCurrentDate()
                    syncDBTransaction.add(stateroomInspection)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun handleNotification(message: String) {

    }


    override fun handleRefreshToken() {

    }

    override fun handleCommonAPI(requestCode: Int) {

    }

    /**
     * Saves both name and code in the application so later lookups by ship id find this project.
     */
    private fun handleSelectedProject(ship: Project) {
        selectedProject = ship
        applicationClass.saveShipId(
            selectedProject.projectName!!,
            selectedProject.shipCode!!
        )

        // After a project click, initViews runs right after this and sets the label to the project
        // name again.
        tvProject.text = selectedProject.shipCode
    }

    private fun showProjectSelection() {
        val bundle = Bundle()
        bundle.putInt(CommonConstants.DATA_KEY_OPTION_TYPE, CommonConstants.OPTION_TYPE_PROJECT)
        bundle.putInt(CommonConstants.DATA_KEY_ACTIVITY, CommonConstants.ACTIVITY_REPORT)
        showOption(bundle)
    }

    private fun showOption(bundle: Bundle) {
        DialogFragmentOptionSelection.createInstance(bundle).show(supportFragmentManager, "create dialog")
    }

    private fun showAddRemarkDialog(bundle: Bundle) {
        DialogFragmentAddRemark.createInstance(bundle).show(supportFragmentManager, "create dialog")
    }

    private fun showFilterSelection() {
        val bundle = Bundle()
        bundle.putInt(CommonConstants.DATA_KEY_OPTION_TYPE, CommonConstants.OPTION_TYPE_PROJECT)
        bundle.putInt(CommonConstants.DATA_KEY_ACTIVITY, CommonConstants.ACTIVITY_REPORT)
        // The cast holds because mutableListOf creates a java.util.ArrayList on the JVM.
        bundle.putStringArrayList("selected-filter", selectedFilterList as ArrayList<String>)
        bundle.putString("key-sort-by", selectedSort)
        showFilter(bundle)
    }

    private fun showFilter(bundle: Bundle) {
        DialogFragmentFilter.createInstance(bundle).show(supportFragmentManager, "create dialog")
    }

    fun refreshViews() {
        loadLocalColumnList()
    }

    /**
     * Replaces the filter contents in place and stores the sort key, then reloads with both.
     */
    fun onFilterSelected(selectedSort: String, selectedFilter: List<String>) {
        this.selectedSort = selectedSort
        selectedFilterList.clear()
        selectedFilterList.addAll(selectedFilter)
        loadLocalColumnList()
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        if (sectionList.isNotEmpty()) {
            // The tab position indexes sectionList, since the tabs were added in that list's
            // order.
            selectedSection = sectionList[tab!!.getPosition()]
        }
        loadLocalColumnList()
    }

    /**
     * Both lists are cleared before querying, so a null query result shows an empty list rather
     * than stale rows.
     */
    private fun loadLocalColumnList() {
        sectionColumnList.clear()
        stateRoomInspectionList.clear()

        generateColumnInspection()
    }

    private fun generateColumnInspection() {
        // Queries inspections whose projectId equals the ship code and whose sectionId equals the
        // current section's id, limited by the chosen statuses and ordered by selectedSort.
        syncDBTransaction.getRoomValuesWithFilter(
            StateroomInspection::class.java,
            "projectId",
            selectedProject.shipCode!!,
            "sectionId",
            selectedSection!!.id!!,
            selectedFilterList,
            selectedSort
        )?.let {
            stateRoomInspectionList.addAll(it as Collection<StateroomInspection>)
        }

        // The adapter keeps a copy for search filtering; the copy is refreshed before the view is
        // notified of the new data.
        adapterInspectionItem.setItemsCopy(stateRoomInspectionList)
        adapterInspectionItem.notifyDataSetChanged()
    }
}
