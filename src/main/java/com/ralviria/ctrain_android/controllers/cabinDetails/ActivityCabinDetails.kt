/*
 * Shows the inspection checklist of one stateroom within one section, reading and saving its
 * records through SyncDBTransaction. initData looks up the project, stateroom, section and the
 * stateroom's comment from the launching intent. initViews then builds the toolbar, the inspection
 * list and the four status check boxes. generateColumnInspection pairs each section column with a
 * saved inspection or a new unsaved one, and setPercentage, automateCheckBoxes and
 * getBacktrackingItems recompute the progress text, check boxes and backtracking count from the
 * database. Each change marks the record unsynced and saves it, and refreshViews repeats the
 * reload steps after outside edits.
 */
package com.ralviria.ctrain_android.controllers.cabinDetails

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.android.volley.RequestQueue
import com.ralviria.ctrain_android.R
import com.ralviria.ctrain_android.bases.BaseActivity
import com.ralviria.ctrain_android.business.ApplicationClass
import com.ralviria.ctrain_android.constants.CommonConstants
import com.ralviria.ctrain_android.constants.DatabaseConstants
import com.ralviria.ctrain_android.customviews.CustomTextViewQueen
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

/**
 * Acts as the click listener for both the inspection rows and the check boxes, so
 * onRecyclerItemClick and onClick are the entry points for user edits.
 */
class ActivityCabinDetails : BaseActivity(), RecyclerViewClickListener<Any> {

    /**
     * Suffix appended to the millisecond time in new inspection ids; it only grows, so ids made
     * within the same millisecond still differ.
     */
    private var itemCount = 1
    private lateinit var selectedStateroom: Stateroom
    /**
     * Last text typed in the search box, kept so that a rebuilt list can be filtered again.
     */
    private var searchText = ""
    /**
     * Read from the "key-id" extra; also the listid used to find this stateroom's comment.
     */
    private lateinit var stateroomId: String
    private var requestQueue: RequestQueue? = null
    private var errorResponseHandler: ErrorResponseHandler? = null
    private lateinit var selectedProject: Project
    private lateinit var applicationClass: ApplicationClass
    private lateinit var syncDBTransaction: SyncDBTransaction<RealmObject>
    private lateinit var selectedSection: Section
    /**
     * Columns defined for the selected section; its size is the total that completion and
     * backtracking are measured against.
     */
    private lateinit var sectionColumnList: MutableList<SectionColumn>
    /**
     * Rows shown by the adapter, one per column plus any unmatched saved inspections; it is
     * cleared in place rather than reassigned because this instance was handed to the adapter's
     * constructor.
     */
    private lateinit var stateRoomInspectionList: MutableList<StateroomInspection>
    /**
     * Saved inspections for this stateroom and section, as returned by the query with the last
     * flag true; automateCheckBoxes compares its size with the column count.
     */
    private lateinit var inspectionColumnList: MutableList<StateroomInspection>
    private lateinit var adapterInspectionItem: AdapterInspectionItem<StateroomInspection>
    /**
     * Null until initData runs getCommentInstance; the click and automation code dereferences it
     * with !!, so it must be set before any click arrives.
     */
    private var selectedComment: StateroomComment? = null
    override fun getLayoutId(): Int {
        return R.layout.activity_cabin_details;
    }

    override fun handleNotification(message: String) {
    }

    override fun handleRefreshToken() {
    }

    override fun handleCommonAPI(requestCode: Int) {
    }

    /**
     * A position of -1 is treated as a request to add a remark to that row's column; any other
     * position means the row's data changed and needs saving.
     */
    override fun onRecyclerItemClick(position: Int, item: Any) {
        val inspection = item as StateroomInspection
        if (position == -1) {
            //Show add remark dialog
            val bundle = Bundle()
            bundle.putString("list-id", selectedStateroom.id)
            bundle.putString("column-section-id", inspection.colId)
            bundle.putString("column-name", inspection.colName)
            bundle.putString("inspection-id", inspection.id)
            // is-stateroom false marks a remark on one column, whereas the ivAddRemarks branch
            // sends true with only the list id.
            bundle.putBoolean("is-stateroom", false)
            bundle.putBoolean("is-viewing", false)
            bundle.putString("section-id", selectedSection.id)
            bundle.putInt(CommonConstants.DATA_KEY_ACTIVITY, CommonConstants.ACTIVITY_CABIN_DETAILS)
            showAddRemarkDialog(bundle)
        } else {
            // Rows still at status "0" are not stored, so untouched columns stay unsaved, and a
            // null statusTxt throws here. After saving, the progress text, check boxes and
            // backtracking count are recomputed, each rereading the database and so seeing this
            // row.
            if(inspection.statusTxt!! != "0") {
                inspection.isSync = false
                inspection.modifiedDate = DateHelper.getOfflineCurrentDate()
                syncDBTransaction.add(inspection)
                setPercentage()
                automateCheckBoxes()
                getBacktrackingItems(selectedStateroom)
            }
        }
    }

    override fun onClick(view: View) {
        super.onClick(view)

        when (view.id) {
            R.id.ivAddRemarks -> {
                val bundle = Bundle()
                bundle.putString("list-id", selectedStateroom.id)
                bundle.putBoolean("is-stateroom", true)
                bundle.putInt(CommonConstants.DATA_KEY_ACTIVITY, CommonConstants.ACTIVITY_CABIN_DETAILS)
                showAddRemarkDialog(bundle)
            }

            R.id.cbBacktracking -> {
                val cbInspected = findViewById<CheckedTextView>(R.id.cbInspected)

                // Tapping backtracking never toggles it; its state comes from automateCheckBoxes
                // and setCheckList, and a tap while inspected is unchecked only shows the
                // error_backtracking message.
                if (!cbInspected.isChecked) {
                    showToastMessage(getString(R.string.error_backtracking))
                }
            }

            R.id.cbPunchlist -> {
                // Punchlist is the only box toggled without a condition; its new state is written
                // to the comment as "1" or "0" and saved unsynced.
                findViewById<CheckedTextView>(R.id.cbPunchlist).toggle()

                selectedComment!!.isSync = false
                val cbPunchlist = findViewById<CheckedTextView>(R.id.cbPunchlist)
                selectedComment!!.punchlist = if (cbPunchlist.isChecked) "1" else "0"
                syncDBTransaction.add(selectedComment!!)

            }

        R.id.cbHandonver -> {
            val cbBacktracking = findViewById<CheckedTextView>(R.id.cbBacktracking)

            // Handover can change only while backtracking is checked; otherwise the tap is refused
            // with a toast and nothing is saved.
            if (cbBacktracking.isChecked) {
                findViewById<CheckedTextView>(R.id.cbHandonver).toggle()

                selectedComment!!.isSync = false
                val cbHandover = findViewById<CheckedTextView>(R.id.cbHandonver)
                selectedComment!!.handover = if (cbHandover.isChecked) "1" else "0"
                syncDBTransaction.add(selectedComment!!)
            } else {
                showToastMessage(getString(R.string.error_handover))
            }
        }

        R.id.cbInspected -> {
            val cbInspected = findViewById<CheckedTextView>(R.id.cbInspected)
            // Tapping inspected never changes it either; while it is unchecked, the tap only shows
            // the error_inspected message.
            if (!cbInspected.isChecked) {
                showToastMessage(getString(R.string.error_inspected));
            }
        }

    }
}

override fun onOptionsItemSelected(item: MenuItem): Boolean {
    // The toolbar's up arrow, enabled in initActionBar, behaves like the back button.
    return if (item.itemId == android.R.id.home) {
        onBackPressed()
        true
    } else super.onOptionsItemSelected(item)

}

override fun onCreateOptionsMenu(menu: Menu): Boolean {
    // Inflate the menu; this adds items to the action bar if it is present.
    menuInflater.inflate(R.menu.activity_cabin_list, menu)
    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    // The search item is looked up through the toolbar's menu; the SearchView's inner text field
    // is then recoloured and given the query listener.
    val menuItem = toolbar.menu.findItem(R.id.actionSearch)
    val searchView = menuItem.actionView as SearchView
    val searchAutoComplete = searchView.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)
    searchAutoComplete.setTextColor(ContextCompat.getColor(applicationContext, R.color.grey_text))  //set the text color
    searchAutoComplete.setHintTextColor(ContextCompat.getColor(applicationContext, R.color.grey_300_50))
    initSearchListener(searchView)
    return super.onCreateOptionsMenu(menu)
}

/**
 * Order matters: selectedStateroom must be assigned before getCommentInstance, because a missing
 * comment is built from the stateroom's id. The project, stateroom and section lateinit fields
 * stay unset if shipId is null or a lookup returns null, and initViews reads all three.
 */
override fun initData(extras: Intent) {
    applicationClass = ApplicationClass.instance!!
    syncDBTransaction = SyncDBTransaction(applicationContext);
    requestQueue = applicationClass.getRequestQueue()
    errorResponseHandler = ErrorResponseHandler(this)
    sectionColumnList = arrayListOf()
    stateRoomInspectionList = ArrayList()
    inspectionColumnList = ArrayList()

    val launchingProjectId = applicationClass.shipId
    if (launchingProjectId != null) {
        selectedProject = syncDBTransaction.getDynamicRealmObject(Project::class.java, "shipCode", launchingProjectId) as Project
    }

    stateroomId = extras.getStringExtra("key-id")
    val stateroom = syncDBTransaction.getDynamicRealmObject(Stateroom::class.java, DatabaseConstants.KEY_ID, stateroomId)
    if (stateroom != null) {
        selectedStateroom = stateroom as Stateroom
    }

    val sectionId = extras.getStringExtra("section-id")
    val section = syncDBTransaction.getDynamicRealmObject(Section::class.java, DatabaseConstants.KEY_ID, sectionId)
    if (section != null) {
        selectedSection = section as Section
    }

    getCommentInstance()
}

/**
 * The recycler and adapter are set up before loadLocalColumnList fills the adapter's list, and
 * setPercentage and setCheckList follow so the header reflects the loaded data.
 */
override fun initViews() {
    findViewById<CustomTextViewQueen>(R.id.tvCabinNumber).setText(selectedStateroom.stateroom)
    findViewById<TextView>(R.id.tvProject).text = selectedProject.projectName
    val trainDate = selectedStateroom.trainDate
    if (trainDate != null) {
        // A present but empty train date is shown as "-"; a null one leaves the view as laid out.
        findViewById<CustomTextViewQueen>(R.id.tvTrainDate).setText(if (trainDate.isEmpty()) "-" else trainDate)
    }

    initActionBar()
    initInspectionRecyclerView()
    initListeners()
    loadLocalColumnList()
    setPercentage()
    setCheckList()
    getBacktrackingItems(selectedStateroom)
}

private fun initActionBar() {
    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    setSupportActionBar(toolbar)
    val actionBar = supportActionBar
    actionBar!!.setHomeButtonEnabled(true)
    actionBar.setDisplayHomeAsUpEnabled(true)
    actionBar.title = selectedProject.projectName
}

private fun initInspectionRecyclerView() {
    val linearLayoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
    // The adapter receives stateRoomInspectionList itself, which later reloads refill in place.
    adapterInspectionItem = AdapterInspectionItem(application, stateRoomInspectionList, this)
    findViewById<RecyclerView>(R.id.rvInspection).layoutManager = linearLayoutManager
    findViewById<RecyclerView>(R.id.rvInspection).adapter = adapterInspectionItem
    findViewById<RecyclerView>(R.id.rvInspection).setHasFixedSize(true)
}

private fun initListeners() {
    findViewById<ImageView>(R.id.ivAddRemarks).setOnClickListener(this)
    findViewById<CheckedTextView>(R.id.cbInspected).setOnClickListener(this)
    findViewById<CheckedTextView>(R.id.cbBacktracking).setOnClickListener(this)
    findViewById<CheckedTextView>(R.id.cbHandonver).setOnClickListener(this)
    findViewById<CheckedTextView>(R.id.cbPunchlist).setOnClickListener(this)
}

private fun initSearchListener(searchView: SearchView) {
    searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String): Boolean {
            // Returning false leaves submit handling to the SearchView's default behaviour.
            return false
        }

        override fun onQueryTextChange(newText: String): Boolean {
            // Filtering is delegated to the adapter on every keystroke, and the text is stored so
            // generateColumnInspection can reapply it after a reload.
            adapterInspectionItem.filter(newText)
            searchText = newText;
            return true
        }
    })
}

/**
 * Repeats the reload steps of initViews without rebuilding views or listeners, rereading the
 * comment first so the check boxes follow the stored record.
 */
fun refreshViews() {
    getCommentInstance()
    loadLocalColumnList()
    setPercentage()
    setCheckList()
    getBacktrackingItems(selectedStateroom)
}

/**
 * Only ever checks boxes and never unchecks them, so a box checked earlier stays checked after a
 * refresh even if the stored value is now "0". All four fields must be non-null;
 * createNewCommentInstance sets each of them to "0".
 */
private fun setCheckList() {
    selectedComment?.let {
        if(it.inspected!!.equals("1", true)) {
            findViewById<CheckedTextView>(R.id.cbInspected).isChecked = true
        }
        if(it.backtracking!!.equals("1", true)) {
            findViewById<CheckedTextView>(R.id.cbBacktracking).isChecked = true
        }
        if(it.handover!!.equals("1", true)) {
            findViewById<CheckedTextView>(R.id.cbHandonver).isChecked = true
        }
        if(it.punchlist!!.equals("1", true)) {
            findViewById<CheckedTextView>(R.id.cbPunchlist).isChecked = true
        }
    }
}

/**
 * Sums the qty of the inspections returned for the stateroom's listid; null quantities are skipped
 * and non-numeric ones are logged and skipped, so "2", "3", null and "x" give 5. A total of 0
 * clears and hides the count view.
 */
private fun getBacktrackingItems(stateroom: Stateroom) {
    var backtrackingList = syncDBTransaction.getRoomValuesBacktracking(StateroomInspection::class.java, "listid", stateroom.id!!)
    if(backtrackingList == null) {
        backtrackingList = arrayListOf()
    }

    var numberOfBacktracking = 0
    for (inspection in backtrackingList as Collection<StateroomInspection>) {
        val count = inspection.qty ?: continue
        try {
            numberOfBacktracking += count.toInt()
        } catch (e: NumberFormatException) {
            Log.e("Error", "Not a number")
        }

    }
    if(numberOfBacktracking == 0) {
        findViewById<TextView>(R.id.tvBackTrackingCount).text = ""
        findViewById<TextView>(R.id.tvBackTrackingCount).visibility = View.GONE
    } else {
        findViewById<TextView>(R.id.tvBackTrackingCount).text = numberOfBacktracking.toString()
        findViewById<TextView>(R.id.tvBackTrackingCount).visibility = View.VISIBLE
    }

}

/**
 * Builds the progress text as saved inspections over section columns, so 4 saved rows in a
 * 10-column section give "4/10". A non-empty cabinCompleted value replaces the fraction and
 * switches the label, while a null or empty one shows the fraction.
 */
private fun setPercentage() {
    var savedInspectionList = syncDBTransaction.getRoomValues(StateroomInspection::class.java, "listid", selectedStateroom.id!!, "sectionId", selectedSection.id!!, false)
    if(savedInspectionList == null) {
        savedInspectionList = arrayListOf()
    }
    // This local list shadows the field, so the column count here comes from a fresh query rather
    // than from the list generateColumnInspection built.
    var sectionColumnList = syncDBTransaction.getSectionColumnList(SectionColumn::class.java, "sectionId", selectedSection.id!!)
    if(sectionColumnList == null) {
        sectionColumnList = arrayListOf()
    }
    val percentage: String = String.format("%d/%s", savedInspectionList.size, sectionColumnList.size)

    val cabinCompleted = selectedStateroom.cabinCompleted
    if(cabinCompleted != null) {
        if (cabinCompleted.isEmpty()) {
            findViewById<TextView>(R.id.tvPercentageLabel).text = getString(R.string.cabin_details_completed)
            findViewById<CustomTextViewQueen>(R.id.tvPercentage).text = percentage
        } else {
            findViewById<TextView>(R.id.tvPercentageLabel).text = getString(R.string.cabin_completed_date)
            findViewById<CustomTextViewQueen>(R.id.tvPercentage).text = cabinCompleted
        }
    } else {
        findViewById<TextView>(R.id.tvPercentageLabel).text = getString(R.string.cabin_details_completed)
        findViewById<CustomTextViewQueen>(R.id.tvPercentage).text = percentage
    }
}

/**
 * Derives three of the four comment flags from the stored inspections and saves the comment,
 * leaving punchlist untouched. Inspected is set here once the stored rows for this section number
 * as many as its columns, and this method never clears it.
 */
private fun automateCheckBoxes() {
    inspectionColumnList.clear()
    val inspectionList = syncDBTransaction.getRoomValues(StateroomInspection::class.java, "listid", selectedStateroom.id!!, "sectionId", selectedSection.id!!, true)
    if(inspectionList != null) {
        inspectionColumnList.addAll(inspectionList as Collection<StateroomInspection>)
    }

    if(inspectionColumnList.size == sectionColumnList.size) {
        findViewById<CheckedTextView>(R.id.cbInspected).isChecked = true
    }
    // Backtracking is checked when the stateroom's rows with isDone "1" number as many as this
    // section's columns: 10 done rows against 10 columns checks it, while 9 unchecks both
    // backtracking and handover, since handover may only be set while backtracking is checked.
    var list = syncDBTransaction.getRoomValues(StateroomInspection::class.java, "listid", selectedStateroom.id!!, "isDone", "1", false)
    if(list == null) {
        list = arrayListOf()
    }
    if(list.size == sectionColumnList.size) {
        findViewById<CheckedTextView>(R.id.cbBacktracking).isChecked = true

    } else{
        findViewById<CheckedTextView>(R.id.cbBacktracking).isChecked = false
        findViewById<CheckedTextView>(R.id.cbHandonver).isChecked = false
    }

    // The comment is written from the boxes' final state, so what the boxes show is what gets
    // saved.
    selectedComment!!.isSync = false
    selectedComment!!.inspected = if (findViewById<CheckedTextView>(R.id.cbInspected).isChecked) "1" else  "0"
    selectedComment!!.backtracking = if (findViewById<CheckedTextView>(R.id.cbBacktracking).isChecked) "1" else "0"
    selectedComment!!.handover = if (findViewById<CheckedTextView>(R.id.cbHandonver).isChecked) "1" else "0"
    syncDBTransaction.add(selectedComment!!)
}

/**
 * Reuses the stored comment for this stateroom or builds a new one; a new one is not saved here,
 * only on a later add call from a click or automateCheckBoxes.
 */
private fun getCommentInstance() {
    val comment = syncDBTransaction.getDynamicRealmObject(StateroomComment::class.java, "listid", stateroomId)
    selectedComment = if (comment != null) comment as StateroomComment else createNewCommentInstance()
}

private fun createNewCommentInstance() : StateroomComment{
    val comment = StateroomComment()
    comment.listid = selectedStateroom.id
    comment.isSync = false
    comment.colId = "0"
    // The id is a minus sign followed by the millisecond time, giving "-123456" for 123456, which
    // sets it apart from inspection ids built here that start with the digits of the time.
    comment.id = String.format("-%s", DateHelper.getMillisDate())
    comment.inspected = "0"
    comment.handover = "0"
    comment.punchlist = "0"
    comment.backtracking = "0"
    return comment
}

private fun showAddRemarkDialog(bundle: Bundle) {
    DialogFragmentAddRemark.createInstance(bundle).show(supportFragmentManager, "create dialog");
}

private fun showToastMessage(message: String) {
    Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
}

/**
 * Both lists are cleared first because generateColumnInspection only appends to them; without this
 * each refresh would duplicate every row.
 */
private fun loadLocalColumnList() {
    sectionColumnList.clear()
    stateRoomInspectionList.clear()
    generateColumnInspection()
}

private fun generateColumnInspection() {
    val inspectionList = ArrayList<StateroomInspection>()
    inspectionColumnList.clear()
    val sectionColumns = syncDBTransaction.getSectionColumnList(SectionColumn::class.java, "sectionId", selectedSection.id!!)
    if (sectionColumns != null) {
        sectionColumnList.addAll(sectionColumns as Collection<SectionColumn>)
    }

    val roomValues = syncDBTransaction.getRoomValues(StateroomInspection::class.java, "listid", selectedStateroom.id!!, "sectionId", selectedSection.id!!, true)
    if (roomValues != null) {
        inspectionList.addAll(roomValues as Collection<StateroomInspection>)
    }

    inspectionColumnList.addAll(inspectionList)

    // Pairs each column with at most one saved inspection by colId, removing each match so it is
    // used once; a column whose scan reaches the last entry without a match gets a new object.
    // Columns A, B, C with saved [C, A]: A matches at index 1, B fails against [C] and is created,
    // and C matches, giving [A, new B, C]. Once all saved rows are used up, remaining columns take
    // the isEmpty branch.
    for (column in sectionColumnList) {
        // If the list is empty just add new inspection objects
        if(inspectionList.isEmpty()) {
            createNewInspectionObject(column.sectionId!!, column.id!!, column.columnName!!)
        } else {
            // Check if the inspection objects already exists
            var condition = true
            for (index in inspectionList.indices) {
                val inspection = inspectionList[index]
                condition = column.id.equals(inspection.colId, false)
                if (condition) {
                    stateRoomInspectionList.add(inspection)
                    inspectionList.remove(inspection)
                    break
                } else if(index + 1 == inspectionList.size) {
                    createNewInspectionObject(column.sectionId!!, column.id!!, column.columnName!!)
                    break
                }
            }
        }

    }
    // Saved inspections whose colId matches no current column are kept and shown after the column
    // rows.
    stateRoomInspectionList.addAll(inspectionList)
    adapterInspectionItem.setItemsCopy(stateRoomInspectionList)
    adapterInspectionItem.notifyDataSetChanged()
    // A query still in the search box applies to the rebuilt list too.
    adapterInspectionItem.filter(searchText)
}

/**
 * New rows exist only in memory with status "0" and isDone "0", and onRecyclerItemClick skips
 * saving any row whose status is still "0". The id joins the millisecond time and itemCount, so
 * time 1000 and count 3 give "10003".
 */
private fun createNewInspectionObject(sectionId: String, columnId: String, columnName: String) {
    val inspection = StateroomInspection()
    inspection.id = String.format("%s%s", DateHelper.getMillisDate(), itemCount)
    inspection.sectionId = sectionId
    inspection.colId = columnId
    inspection.colName = columnName
    // shipId fills both projectId and shipcode, the same value initData uses to look up the
    // project by shipCode.
    inspection.projectId = applicationClass.shipId
    inspection.shipcode = applicationClass.shipId
    inspection.statusTxt = "0"
    inspection.listid = selectedStateroom.id
    inspection.stateroom = selectedStateroom.stateroom
    inspection.isDone = "0"
    stateRoomInspectionList.add(inspection)
    itemCount++
}
}
