/*
 * Shows the staterooms of one project, split by section into tabs, with a search box that filters
 * the list and summary counts read from the local Realm store through SyncDBTransaction. On each
 * resume it checks storage and camera permissions. If a ship id is stored, it shows the local data
 * and starts DashboardAPIRequestService when online. With no ship id, it runs a chain of Volley
 * requests: projects, status, sections, section columns, staterooms, paged stateroom values,
 * stateroom attachments, inspection attachments, comments. Each response is stored locally, and
 * both onSuccess and onFailed queue the next step. selectedProject, selectedSection, sectionList,
 * cabinList and offset are shared by these steps, and all requests carry one tag so onDestroy can
 * cancel them.
 */
package com.ralviria.ctrain_android.controllers.cabinList

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.design.widget.Snackbar
import android.support.design.widget.TabLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SearchView
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.RequestQueue
import com.ralviria.ctrain_android.R
import com.ralviria.ctrain_android.api.CTrainAPI
import com.ralviria.ctrain_android.api.CommonAPI
import com.ralviria.ctrain_android.bases.BaseActivity
import com.ralviria.ctrain_android.business.ApplicationClass
import com.ralviria.ctrain_android.constants.APIRequestCode
import com.ralviria.ctrain_android.constants.CommonConstants
import com.ralviria.ctrain_android.controllers.cabinDetails.ActivityCabinDetails
import com.ralviria.ctrain_android.controllers.commonViews.DialogFragmentOptionSelection
import com.ralviria.ctrain_android.dao.SyncDBTransaction
import com.ralviria.ctrain_android.helpers.PermissionHelper
import com.ralviria.ctrain_android.interfaces.ErrorResponseHandler
import com.ralviria.ctrain_android.interfaces.RecyclerViewClickListener
import com.ralviria.ctrain_android.models.Attachment
import com.ralviria.ctrain_android.models.Project
import com.ralviria.ctrain_android.models.Section
import com.ralviria.ctrain_android.models.SectionColumn
import com.ralviria.ctrain_android.models.Stateroom
import com.ralviria.ctrain_android.models.StateroomComment
import com.ralviria.ctrain_android.models.StateroomInspection
import com.ralviria.ctrain_android.models.User
import com.ralviria.ctrain_android.receivers.ConnectivityReceiver
import com.ralviria.ctrain_android.services.DashboardAPIRequestService

import io.realm.RealmObject
import kotlinx.android.synthetic.main.activity_cabin_list_2.*

class ActivityCabinList : BaseActivity(),
        NavigationView.OnNavigationItemSelectedListener,
        RecyclerViewClickListener<Any>,
        TabLayout.OnTabSelectedListener {

    // Passed to requestPermissions and matched again in onRequestPermissionsResult to recognise
    // this activity's own permission request.
    private val REQUEST_CODE_PERMISSIONS = 2001
    // hasPermissions is checked against the whole array, so a missing grant for any of the three
    // triggers a new request on the next checkPermission.
    private var PERMISSIONS: Array<String> = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    )

    private lateinit var applicationClass: ApplicationClass
    // Every list and count shown here is read through this object, and handleListResponse writes
    // each downloaded list into it.
    private lateinit var syncDBTransaction: SyncDBTransaction<RealmObject>
    private lateinit var requestQueue: RequestQueue
    // Each request method sets its own request code on this shared handler just before queuing, so
    // the handler holds the code of the last request queued.
    private lateinit var errorResponseHandler: ErrorResponseHandler
    // Refilled in place by loadLocalStateroomList rather than reassigned, because this same list
    // object is the one passed to AdapterCabin.
    private lateinit var cabinList: MutableList<Stateroom>
    private lateinit var adapterCabin: AdapterCabin<Stateroom>
    // These three lists are cleared and refilled by hasToBeSynced from the objects
    // SyncDBTransaction reports as unsynced.
    private lateinit var stateroomInspectionList: MutableList<StateroomInspection>
    private lateinit var stateroomCommentList: MutableList<StateroomComment>
    private lateinit var attachmentList: MutableList<Attachment>
    // Set either by checkPermission from the stored ship id or by handleSelectedProject; reading
    // it before either has run throws, which is why checkPermission tests isInitialized.
    private lateinit var selectedProject: Project
    private lateinit var sectionList: MutableList<Section>
    // Stays null until initTabLayoutItems finds at least one section, and loadLocalStateroomList
    // and setInspectionCount need it set.
    private var selectedSection: Section? = null

    private var drawerLayout: DrawerLayout? = null
    private var navigationView: NavigationView? = null

    private var ivClose: ImageView? = null

    private var tvAttachmentItem: TextView? = null
    private var tvCommentItem: TextView? = null
    private var tvActionItem: TextView? = null

    private lateinit var user: User

    // Holds the last query typed, written by both search listeners.
    private var searchText = ""

    // Page number for the stateroom values request, starting at 1; it is reset to 1 before the
    // first page and raised by one after each full page.
    private var offset = 1

    override fun getLayoutId(): Int {
        return R.layout.activity_cabin_list_2
    }

    // The lists are created empty here so the later clear and addAll calls never touch an
    // uninitialized property; user is the first stored User and must exist, as the cast is not
    // nullable.
    override fun initData(data: Intent) {
        applicationClass = ApplicationClass.instance!!
        syncDBTransaction = SyncDBTransaction(applicationContext)
        requestQueue = applicationClass.getRequestQueue()
        errorResponseHandler = ErrorResponseHandler(this)

        cabinList = arrayListOf()
        stateroomInspectionList = arrayListOf()
        stateroomCommentList = arrayListOf()
        attachmentList = arrayListOf()
        sectionList = arrayListOf()

        user = syncDBTransaction.getFirstObject(User::class.java) as User
    }

    // The tabs are built before the recycler view so that the adapter is created with the first
    // section's id, or with null when there are no sections.
    override fun initViews() {
        initListeners()
        initActionBar()
        initTabLayoutItems()
        initSearchListener()
        initCabinRecyclerView()
    }

    private fun initCabinRecyclerView() {
        val linearLayoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
        // Receives selectedSection?.id, so with no sections the adapter starts without a section
        // and only gets one later through setSelectedSection.
        adapterCabin = AdapterCabin(application, cabinList, selectedSection?.id, this)
        rvCabin.layoutManager = linearLayoutManager
        rvCabin.adapter = adapterCabin
        rvCabin.setHasFixedSize(true)
    }

    private fun initTabLayoutItems() {
        tabs.removeAllTabs()

        sectionList.clear()
        // A project without sections leaves no section selected.
        selectedSection = null
        // Reads sections for the stored ship id, so this needs applicationClass.shipId to be set,
        // and a null result just leaves the tabs empty.
        val list = syncDBTransaction.getSectionListByProject(Section::class.java, applicationClass.shipId!!)
        if (list != null)
            sectionList.addAll(list as Collection<Section>)

        for (section in sectionList)
            // Tabs are added in list order, so a tab's position is also its index in sectionList,
            // which onTabSelected relies on.
            tabs.addTab(tabs.newTab().setText(section.colName))

        // For example, four sections make the tabs scroll and three keep them fixed; with no
        // sections the mode is left as it was.
        if (sectionList.isNotEmpty()) {
            selectedSection = sectionList.get(0)

            if (sectionList.size > 3)
                tabs.tabMode = TabLayout.MODE_SCROLLABLE
            else
                tabs.tabMode = TabLayout.MODE_FIXED
        }
        // On the first build the listener is registered after the tabs are added, so adding them
        // fires no onTabSelected before adapterCabin exists.
        tabs.addOnTabSelectedListener(this)
    }

    private fun initListeners() {
        tvProject.setOnClickListener(this)
    }

    private fun initActionBar(){
        // The menu is inflated on the toolbar before it becomes the support action bar, and the up
        // arrow is handled in onOptionsItemSelected.
        toolbar.inflateMenu(R.menu.activity_cabin_list)
        setSupportActionBar(toolbar)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle(getString(R.string.dashboard_view_list))
    }

    // Each of the first three counts is the size of the inspections for the selected section and
    // ship whose statusTxt matches the given value; sold counts comments with handover "1" in the
    // same section and ship.
    private fun setInspectionCount() {
        tvInspectedCount.text = String.format(
                "%d",
                syncDBTransaction.getInspectionList(
                        StateroomInspection::class.java,
                        "statusTxt",
                        "X",
                        "sectionId",
                        selectedSection!!.id!!,
                        applicationClass.shipId!!
                )?.size
        )

        tvMissingCount.text = String.format(
                "%d",
                syncDBTransaction.getInspectionList(
                        StateroomInspection::class.java,
                        "statusTxt",
                        "M",
                        "sectionId",
                        selectedSection!!.id!!,
                        applicationClass.shipId!!
                )?.size
        )
        tvFixingCount.text = String.format(
                "%d",
                syncDBTransaction.getInspectionList(
                        StateroomInspection::class.java,
                        "statusTxt",
                        "F",
                        "sectionId",
                        selectedSection!!.id!!,
                        applicationClass.shipId!!
                )?.size
        )

        tvSold.text = String.format(
                "%d",
                syncDBTransaction.getSoldListFromCommentObjects(
                        StateroomComment::class.java,
                        "handover",
                        "1",
                        "sectionId",
                        selectedSection!!.id!!,
                        applicationClass.shipId!!
                )?.size
        )

        var count = 0
        // A null result becomes an empty list, so the backtracking count is then 0.
        val backtrackingList = syncDBTransaction.getRoomValuesBacktracking(
                StateroomInspection::class.java,
                "sectionId",
                selectedSection!!.id!!
        ) as Collection<StateroomInspection>? ?: arrayListOf()
        // Sums qty over the section's backtracking inspections, e.g. qty values "2", null and "3"
        // give 5; a qty that does not parse is logged and adds nothing.
        for (inspection in backtrackingList) {
            try {
                count += if (inspection.qty != null) inspection.qty!!.toInt() else 0
            } catch (e: NumberFormatException) {
                Log.e("Error", "Not a number")
            }
        }
        tvBacktrackingCount.text = count.toString()

        setInspectionProgress()
    }

    // Derives the totals as section columns times staterooms, e.g. 4 columns and 25 staterooms
    // give 100 items, and with 30 inspections the remaining count is 70.
    private fun setInspectionProgress() {
        val sectionColumnList = syncDBTransaction.getSectionColumnList(
                SectionColumn::class.java,
                "sectionId",
                selectedSection!!.id!!
        )
        val numberOfColumn = (sectionColumnList as Collection<SectionColumn>).size
        val stateroomSize = (syncDBTransaction.getStateroomList(
                Stateroom::class.java,
                "projectId",
                selectedProject.shipCode!!,
                "sectionId",
                selectedSection!!.id!!
        ) as Collection<Stateroom>).size
        // A null result from the query counts as zero inspected.
        val inspectedCount = syncDBTransaction.getInspectionList(
                StateroomInspection::class.java,
                "statusId",
                "",
                "sectionId",
                selectedSection!!.id!!,
                applicationClass.shipId!!
        )?.size ?: 0
        val totalItems = numberOfColumn * stateroomSize

        tvCabinCount.text = stateroomSize.toString()
        tvTotalInspected.text = inspectedCount.toString()
        tvTotalRemaining.text = (totalItems - inspectedCount).toString()
        tvTotalItems.text = totalItems.toString()
    }

    // Each keystroke filters the adapter at once and records the text, with no delay or submit
    // step.
    private fun initSearchListener() {
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                adapterCabin.filter(s.toString())
                searchText = s.toString()
            }

        })
    }

    // Same filtering for a SearchView; submit returns false so the view keeps its default
    // handling, while a text change returns true as handled.
    private fun initSearchListener(searchView: SearchView) {
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                adapterCabin.filter(newText)
                searchText = newText
                return true
            }

        })
    }

    // Other views go to the base class first; here only the project label opens the project
    // chooser.
    override fun onClick(view: View) {
        super.onClick(view)
        when (view.id) {
            R.id.tvProject -> {
                showProjectSelection()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back from the cabin details screen reloads the local
        // list and counts when a ship id is stored.
        checkPermission()

        hasToBeSynced()
    }

    // All four queries run even after one has found data; the result is true when any unsynced
    // inspection, comment or attachment, or any deleted attachment, is stored.
    private fun hasToBeSynced(): Boolean {
        var isToBeSynced = false

        stateroomInspectionList.clear()
        var list = syncDBTransaction.getUnsyncObjects(StateroomInspection::class.java)
        if (list != null)
            stateroomInspectionList.addAll(list as Collection<StateroomInspection>)

        /* Inspection */
        if (stateroomInspectionList.size > 0)
            isToBeSynced = true

        stateroomCommentList.clear()
        list = syncDBTransaction.getUnsyncObjects(StateroomComment::class.java)
        if (list != null)
            stateroomCommentList.addAll(list as Collection<StateroomComment>)

        /* StateroomComments */
        if (stateroomCommentList.size > 0)
            isToBeSynced = true

        attachmentList.clear()
        list = syncDBTransaction.getUnsyncObjects(Attachment::class.java)
        if (list != null)
            attachmentList.addAll(list as Collection<Attachment>)

        /* Attachments */
        if (attachmentList.isNotEmpty())
            isToBeSynced = true

        list = syncDBTransaction.getDeletedObjects(Attachment::class.java)
        /* Deleted Attachments */
        if (list != null && list.isNotEmpty())
            isToBeSynced = true

        return isToBeSynced
    }

    // When offline nothing is started and nothing is queued for later.
    private fun requestViaService() {
        if (ConnectivityReceiver.isConnected()) {
            startService(Intent(this, DashboardAPIRequestService::class.java))
        }
    }

    // A Stateroom item opens its details; a Project item switches project and refetches starting
    // from sections, skipping the projects and status steps.
    override fun onRecyclerItemClick(position: Int, item: Any) {
        if (item is Stateroom) {
            goToLineDetails(item.id!!)
        } else if (item is Project) {
            handleSelectedProject(item)
            requestGetSections()
        }
    }

    private fun handleSelectedProject(item: Project) {
        selectedProject = item
        // The ship id is saved before requestGetSections runs, so the later steps that read
        // applicationClass.shipId see the new project.
        applicationClass.saveShipId(selectedProject.projectName!!, selectedProject.shipCode!!)
        tvProject.text = selectedProject.projectName
    }

    // Passes the stateroom id and the selected section's id, so a section must be selected before
    // a cabin can be opened.
    private fun goToLineDetails(stateroomId: String) {
        val intent = Intent(applicationContext, ActivityCabinDetails::class.java)
        intent.putExtra("key-id", stateroomId)
        intent.putExtra("section-id", selectedSection!!.id)
        startActivity(intent)
    }

    // The bundle marks the option type as project and the caller as the cabin list before the
    // selection dialog is shown.
    private fun showProjectSelection() {
        val bundle = Bundle()
        bundle.putInt(CommonConstants.DATA_KEY_OPTION_TYPE, CommonConstants.OPTION_TYPE_PROJECT)
        bundle.putInt(CommonConstants.DATA_KEY_ACTIVITY, CommonConstants.ACTIVITY_CABIN_LIST)

        showOption(bundle)
    }

    // Maps the tab position to the matching section, updates the adapter, and reloads the list and
    // counts only when a ship id is stored.
    override fun onTabSelected(tab: TabLayout.Tab?) {
        if (sectionList.isNotEmpty()) {
            selectedSection = sectionList.get(tab!!.position)
            adapterCabin.setSelectedSection(selectedSection!!.id!!)
        }

        val shipId = applicationClass.shipId
        if (shipId != null) {
            loadLocalStateroomList()
            setInspectionCount()
        }
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {

    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {

    }

    // The toolbar's up arrow behaves like the back button; other items go to the base class.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showLogoutDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.logout))
        builder.setMessage(getString(R.string.dashboard_logout_message))

        // The positive button deletes the local database before logging out.
        builder.setPositiveButton(getString(R.string.logout),
                DialogInterface.OnClickListener { dialogInterface, i ->
                    deleteDB()
                    logout()
                })
        builder.setNegativeButton(getString(R.string.cancel),
                DialogInterface.OnClickListener { dialogInterface, i ->
                    dialogInterface.dismiss()
                })
        builder.create().show()
    }

    private fun showOption(bundle: Bundle) {
        val dialogFragmentOption = DialogFragmentOptionSelection.createInstance(bundle)
        dialogFragmentOption.show(supportFragmentManager, "create dialog")
    }

    // Retry runs checkPermission again, which asks for the permissions again, while the negative
    // button closes the activity.
    private fun showPermissionDialog() {
        val builder = android.support.v7.app.AlertDialog.Builder(this)
        builder.setTitle("Permission Denied")
        builder.setMessage("Permission needed to use the app.")

        builder.setPositiveButton("Retry",
                DialogInterface.OnClickListener { dialogInterface, i ->
                    checkPermission()
                })
        builder.setNegativeButton("Exit app",
                DialogInterface.OnClickListener { dialogInterface, i ->
                    finish()
                })
        builder.create().show()
    }

    // Missing permissions are requested and the method stops, since results arrive in
    // onRequestPermissionsResult. With permissions and a stored ship id it shows local data and
    // syncs through the service; without a ship id it starts the full download chain.
    private fun checkPermission() {
        Log.i("TAG", (PermissionHelper.hasPermissions(applicationContext, PERMISSIONS)).not().toString())
        if (PermissionHelper.hasPermissions(applicationContext, PERMISSIONS).not()) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_CODE_PERMISSIONS)
        } else {
            val shipId = applicationClass.shipId
            if (shipId != null) {
                val project = syncDBTransaction.getDynamicRealmObject(Project::class.java, "shipCode", shipId)
                if (project != null) {
                    // If no project matches the stored ship id, selectedProject and the shown
                    // name keep their earlier values.
                    selectedProject = project as Project

                    tvProject.text = selectedProject.projectName
                }

                // The local list and counts are only shown when a section and the project are known,
                // because both look up selectedSection and selectedProject.
                if (selectedSection != null && ::selectedProject.isInitialized) {
                    loadLocalStateroomList()
                    setInspectionCount()
                }
                requestViaService()
            } else {
                requestGetShips()
            }
        }
    }

    // One container serves every step, so each request shows it with its own label and each
    // response hides it.
    private fun showLoader(isVisible: Boolean, message: String) {
        tvLoaderLabel.text = message
        llLoaderContainer.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    // Counts the request as denied when any single result is denied; an empty result array counts
    // as not denied, so no dialog is shown.
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_CODE_PERMISSIONS -> {
                var denied = false
                if (grantResults.isNotEmpty()) {
                    for (result in grantResults) {
                        if (result == PackageManager.PERMISSION_DENIED) {
                            denied = true
                        }
                    }
                }
                if (denied) showPermissionDialog()
            }
        }
    }

    // These three overrides have no body, so these base callbacks do nothing here.
    override fun handleCommonAPI(requestCode: Int) {

    }

    override fun handleNotification(message: String) {

    }

    override fun handleRefreshToken() {

    }

    // The snackbar is anchored on the loader container and styled with a black background and
    // white text.
    private fun showMessage(message: String) {
        val snackbar = Snackbar.make(llLoaderContainer, message, Snackbar.LENGTH_LONG)
        val sbView = snackbar.view
        sbView.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.black))
        val textView = sbView.findViewById(R.id.snackbar_text) as TextView
        textView.setTextColor(ContextCompat.getColor(applicationContext, R.color.white))
        snackbar.show()
    }

    // The loader is hidden before dispatch, and each case stores its list and then queues the next
    // step, so the downloads run one at a time.
    override fun onSuccess(requestCode: Int, obj: Any) {
        super.onSuccess(requestCode, obj)
        showLoader(false, "")
        when (requestCode) {
            APIRequestCode.CODE_GET_SHIP -> { // projects
                handleListResponse(obj)
                requestGetStatus()
            }
            APIRequestCode.CODE_GET_SECTIONS -> { // sections
                handleListResponse(obj)

                // Tabs are rebuilt from the sections just stored, which also resets
                // selectedSection to the first one.
                initTabLayoutItems()
                requestGetSectionColumns("")
            }
            APIRequestCode.CODE_GET_SECTION_COLUMNS -> { // section columns
                handleListResponse(obj)

                requestGetStateRoomList(applicationClass.shipId!!)
            }
            APIRequestCode.CODE_GET_STATUS -> { // status
                handleListResponse(obj)
                requestGetSections()
            }
            APIRequestCode.CODE_GET_STATE_ROOM_LIST -> { // staterooms
                handleListResponse(obj)
                // Paging restarts from the first page each time the stateroom list is downloaded.
                offset = 1
                requestGetStateRoomListGroupingValues(applicationClass.shipId!!, "")
            }
            APIRequestCode.CODE_GET_STATE_ROOM_GROUP_LIST_VALUES -> { // stateroom values, paged
                handleListResponse(obj)

                // A page is taken to be full, and another one is requested, when it holds 500
                // rows; a page of fewer ends the paging and moves on to the tab and attachment
                // refresh.
                if ((obj as MutableList<StateroomInspection>).size >= 500) {
                    // For example, 1200 rows come as pages 1 and 2 with 500 each and page 3 with
                    // 200, which ends the paging.
                    offset = offset + 1
                    requestGetStateRoomListGroupingValues(applicationClass.shipId!!, "")
                } else {
                    // Tabs and counts are refreshed only after the last page is stored, so the
                    // counts include every downloaded value.
                    initTabLayoutItems()

                    if (selectedSection != null) {
                        loadLocalStateroomList()
                        setInspectionCount()

                        requestGetAttachmentsPerStateroom()
                    } else {
                        stateroomInspectionList.clear()
                        adapterCabin.notifyDataSetChanged()
                    }
                }
            }
            APIRequestCode.CODE_GET_COMMENTS -> { // comments
                handleListResponse(obj)
            }
            APIRequestCode.CODE_GET_ATTACHMENTS -> { // stateroom attachments
                handleListResponse(obj)

                requestGetAttachmentsPerInspection()
            }
            APIRequestCode.CODE_GET_ATTACHMENTS_PER_INSPECTION -> { // inspection attachments
                handleListResponse(obj)
                requestGetComments(selectedProject.shipCode!!)
            }
        }
    }

    // Failure handling mirrors the success chain, so one failed download does not stop the later
    // steps; a failed comments request ends the chain, as its success does.
    override fun onFailed(requestCode: Int, message: String) {
        super.onFailed(requestCode, message)
        showLoader(false, "")
        when (requestCode) {
            APIRequestCode.CODE_GET_STATE_ROOM_LIST -> { // staterooms
                // A stateroom failure still fetches the values, from the first page as on
                // success. The project key here comes from selectedProject.shipCode, while the
                // success path uses getShipId().
                offset = 1
                requestGetStateRoomListGroupingValues(selectedProject.shipCode!!, "")
            }
            APIRequestCode.CODE_GET_STATE_ROOM_GROUP_LIST_VALUES -> { // stateroom values
                // Runs the same refresh as a final success page, using whatever values were stored
                // before the failure.
                initTabLayoutItems()

                if (selectedSection != null) {
                    loadLocalStateroomList()
                    setInspectionCount()

                    requestGetAttachmentsPerStateroom()
                } else {
                    stateroomInspectionList.clear()
                    adapterCabin.notifyDataSetChanged()
                }
            }
            APIRequestCode.CODE_GET_COMMENTS -> { // comments

            }
            APIRequestCode.CODE_GET_SHIP -> { // projects
                requestGetStatus()
            }
            APIRequestCode.CODE_GET_STATUS -> { // status
                requestGetSections()
            }
            APIRequestCode.CODE_GET_SECTIONS -> { // sections
                initTabLayoutItems()
                requestGetSectionColumns("")
            }
            APIRequestCode.CODE_GET_SECTION_COLUMNS -> { // section columns
                requestGetStateRoomList(applicationClass.shipId!!)
            }
            APIRequestCode.CODE_GET_ATTACHMENTS -> { // stateroom attachments
                requestGetAttachmentsPerInspection()
            }
            APIRequestCode.CODE_GET_ATTACHMENTS_PER_INSPECTION -> { // inspection attachments
                requestGetComments(selectedProject.shipCode!!)
            }
        }
    }

    // Casts the response to a list of Realm objects and hands the whole list to
    // SyncDBTransaction.add.
    private fun handleListResponse(obj: Any) {
        syncDBTransaction.add(obj as List<RealmObject>)
    }

    // Every request method follows the same order: show the loader, set the request code on the
    // handler, build the request, tag it and enqueue it.
    private fun requestGetShips() {
        showLoader(true, "Downloading projects...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_SHIP)
        var requestData = CommonAPI.getProjects(
                APIRequestCode.CODE_GET_SHIP,
                this,
                errorResponseHandler
        )
        requestData.tag = "CABIN-LIST-TAG"
        requestQueue.add(requestData)
    }

    private fun requestGetSections() {
        showLoader(true, "Downloading sections...")

        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_SECTIONS)
        var requestData = CTrainAPI.getSections(
                APIRequestCode.CODE_GET_SECTIONS,
                this,
                errorResponseHandler
        )
        requestData.tag = "CABIN-LIST-TAG"
        requestQueue.add(requestData)
    }

    private fun requestGetSectionColumns(section: String) {
        showLoader(true, "Downloading section column...")

        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_SECTION_COLUMNS)
        var requestData = CTrainAPI.getSectionColumns(
                APIRequestCode.CODE_GET_SECTION_COLUMNS,
                section,
                this,
                errorResponseHandler
        )
        requestData.tag = "CABIN-LIST-TAG"
        requestQueue.add(requestData)
    }

    private fun requestGetStatus() {
        showLoader(true, "Downloading status...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_STATUS)
        var requestData = CTrainAPI.getStatus(
                APIRequestCode.CODE_GET_STATUS,
                this,
                errorResponseHandler
        )
        requestData.tag = "CABIN-LIST-TAG"
        requestQueue.add(requestData)
    }

    private fun requestGetStateRoomList(shipCode: String) {
        showLoader(true, "Downloading staterooms...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_STATE_ROOM_LIST)
        var requestData = CTrainAPI.getStateroomList(
                APIRequestCode.CODE_GET_STATE_ROOM_LIST,
                shipCode,
                this,
                errorResponseHandler
        )
        requestData.tag = "CABIN-LIST-TAG"
        requestQueue.add(requestData)
    }

    // The current offset is sent as a string page number, so the caller must set offset before
    // calling.
    private fun requestGetStateRoomListGroupingValues(shipCode: String, section: String) {
        showLoader(true, "Downloading stateroom values...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_STATE_ROOM_GROUP_LIST_VALUES)
        var requestData = CTrainAPI.getStateRoomGroupingListValues(
                APIRequestCode.CODE_GET_STATE_ROOM_GROUP_LIST_VALUES,
                shipCode,
                section,
                this.offset.toString(),
                this,
                errorResponseHandler
        )
        requestData.tag = "CABIN-LIST-TAG"
        requestQueue.add(requestData)
    }

    private fun requestGetComments(shipCode: String) {
        showLoader(true, "Downloading comments...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_COMMENTS)
        var requestData = CTrainAPI.getComments(
                APIRequestCode.CODE_GET_COMMENTS,
                shipCode,
                this,
                errorResponseHandler
        )
        requestData.tag = "CABIN-LIST-TAG"
        requestQueue.add(requestData)
    }

    private fun requestGetAttachmentsPerStateroom() {
        showLoader(true, "Downloading attachments...")
        errorResponseHandler!!.setRequestCode(APIRequestCode.CODE_GET_ATTACHMENTS)
        // The boolean selects per-stateroom attachments here, while
        // requestGetAttachmentsPerInspection passes false.
        var requestData = CTrainAPI.getAttachments(
                APIRequestCode.CODE_GET_ATTACHMENTS,
                "",
                true,
                "",
                this,
                errorResponseHandler
        )
        requestData.tag = "CABIN-LIST-TAG"
        requestQueue!!.add(requestData)
    }

    private fun requestGetAttachmentsPerInspection() {
        showLoader(true, "Downloading attachments...")
        errorResponseHandler!!.setRequestCode(APIRequestCode.CODE_GET_ATTACHMENTS_PER_INSPECTION)
        var requestData = CTrainAPI.getAttachments(
                APIRequestCode.CODE_GET_ATTACHMENTS_PER_INSPECTION,
                "",
                false,
                "",
                this,
                errorResponseHandler
        )
        requestData.tag = "CABIN-LIST-TAG"
        requestQueue!!.add(requestData)
    }

    // Needs both selectedProject and selectedSection; it reloads the section's staterooms for the
    // project's ship code, passes them to setItemsCopy for filtering and redraws.
    private fun loadLocalStateroomList() {
        cabinList.clear()
        var list = syncDBTransaction.getStateroomList(
                Stateroom::class.java,
                "projectId",
                selectedProject.shipCode!!,
                "sectionId",
                selectedSection!!.id!!
        )
        if (list != null)
            cabinList.addAll(list as Collection<Stateroom>)

        adapterCabin.setItemsCopy(cabinList)
        adapterCabin.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling by tag stops Volley from delivering pending responses to this activity after
        // it is destroyed.
        requestQueue.cancelAll("CABIN-LIST-TAG")
    }

    // Returns true for every drawer item without acting on it.
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return true
    }
}
