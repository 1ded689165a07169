/*
 * Runs the main dashboard screen: a navigation drawer with pending-sync counts, the signed-in user
 * and a sync action, plus a grid of tool entries that open the list, graph and report pages once a
 * project is chosen. On each resume it checks storage and camera permissions. When they are
 * granted, it either restores the saved project and starts the sync service or starts a chain of
 * downloads. The chain is driven by onSuccess and onFailed: each callback stores the returned list
 * in the local database and queues the next request, so requests go out one after another.
 * Choosing a project restarts the chain from the stateroom list, and the shared offset field pages
 * the stateroom values.
 */
package com.ralviria.ctrain_android.controllers.mainDashboard

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v4.view.MenuItemCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.android.volley.RequestQueue
import com.ralviria.ctrain_android.R
import com.ralviria.ctrain_android.api.CTrainAPI
import com.ralviria.ctrain_android.api.CommonAPI
import com.ralviria.ctrain_android.bases.BaseActivity
import com.ralviria.ctrain_android.business.ApplicationClass
import com.ralviria.ctrain_android.constants.APIRequestCode
import com.ralviria.ctrain_android.constants.CommonConstants
import com.ralviria.ctrain_android.controllers.cabinList.ActivityCabinList
import com.ralviria.ctrain_android.controllers.cabinList.AdapterCabin
import com.ralviria.ctrain_android.controllers.commonViews.DialogFragmentOptionSelection
import com.ralviria.ctrain_android.controllers.graphs.ActivityGraphs
import com.ralviria.ctrain_android.controllers.reports.ActivityReports
import com.ralviria.ctrain_android.customviews.CustomTextViewBold
import com.ralviria.ctrain_android.dao.SyncDBTransaction
import com.ralviria.ctrain_android.helpers.PermissionHelper
import com.ralviria.ctrain_android.interfaces.ErrorResponseHandler
import com.ralviria.ctrain_android.interfaces.RecyclerViewClickListener
import com.ralviria.ctrain_android.models.Attachment
import com.ralviria.ctrain_android.models.Project
import com.ralviria.ctrain_android.models.Section
import com.ralviria.ctrain_android.models.Stateroom
import com.ralviria.ctrain_android.models.StateroomComment
import com.ralviria.ctrain_android.models.StateroomInspection
import com.ralviria.ctrain_android.models.User
import com.ralviria.ctrain_android.receivers.ConnectivityReceiver
import com.ralviria.ctrain_android.services.DashboardAPIRequestService

import io.realm.RealmObject

/**
 * Handles its own view clicks and drawer menu selections, and receives clicks from the tool grid.
 * Those items arrive as Any and are told apart by type in onRecyclerItemClick.
 */
class ActivityMainDashboard : BaseActivity(),
    NavigationView.OnNavigationItemSelectedListener,
    RecyclerViewClickListener<Any> {

    /**
     * The layout must contain the drawer, toolbar, tool grid, loader and project views, because
     * they are looked up by id with non-null types below.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_cabin_list
    }

    /**
     * Handles clicks from the views registered in initListeners after the base class has seen
     * them. Logout closes the drawer before asking for confirmation.
     */
    override fun onClick(view: View) {
        super.onClick(view)
        when (view.id) {
            R.id.ivClose -> {
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
            }
            R.id.tvLogout -> {
                drawerLayout.closeDrawers()
                showLogoutDialog()
            }
            R.id.tvProject -> {
                showProjectSelection()
            }
        }
    }

    /**
     * Items come from two sources. A Project is saved as current and then its staterooms are
     * downloaded. A String is a tool grid title, matched against the string resources, so a tool
     * entry with any other text does nothing. Every tool page is blocked with a toast until a ship
     * id has been saved.
     */
    override fun onRecyclerItemClick(position: Int, item: Any) {
        if (item is Project) {
            handleSelectedProject(item)
            // Uses the ship code just stored by handleSelectedProject; the rest of the chain
            // continues from the CODE_GET_STATE_ROOM_LIST callback.
            requestGetStateRoomList(selectedProject.shipCode!!)
        } else if (item is String) {

            if (applicationClass.shipId != null) {
                if (item == getString(R.string.dashboard_view_list)) {
                    goToPage(ActivityCabinList::class.java)
                } else if (item == getString(R.string.dashboard_graphs)) {
                    goToPage(ActivityGraphs::class.java)
                } else if (item == getString(R.string.dashboard_reports)) {
                    goToPage(ActivityReports::class.java)
                }
            } else {
                Toast.makeText(
                    applicationContext,
                    getString(R.string.please_select_a_project),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Local database access, used to read the user and project, count unsynced records and store
     * every downloaded list.
     */
    private lateinit var syncDBTransaction: SyncDBTransaction<RealmObject>

    private lateinit var navigationView: NavigationView

    private lateinit var user: User

    private lateinit var requestQueue: RequestQueue

    private lateinit var errorResponseHandler: ErrorResponseHandler

    private lateinit var sectionList: MutableList<Section>

    /**
     * Tool grid titles, filled once in initRecyclerView; getSpanSize reads the size of this list
     * to lay out the last row.
     */
    private lateinit var toolList: MutableList<String>

    private lateinit var cabinList: MutableList<Stateroom>

    /**
     * This list and the two below are cleared and refilled on each hasToBeSynced call; only their
     * sizes are shown, on the drawer badges.
     */
    private lateinit var stateroomInspectionList: MutableList<StateroomInspection>

    private lateinit var stateroomCommentList: MutableList<StateroomComment>

    private lateinit var attachmentList: MutableList<Attachment>

    /**
     * This view and the two below are badge views inside the drawer's sync, attachment and comment
     * menu items. They are bound in setViews and written by hasToBeSynced.
     */
    private lateinit var tvActionItem: TextView

    private lateinit var tvAttachmentItem: TextView

    private lateinit var tvCommentItem: TextView

    private lateinit var drawerLayout: DrawerLayout

    private lateinit var ivClose: ImageView

    /**
     * Current project. It is set by a selection or, on resume, from the saved ship id, and its
     * ship code is read by the comment and stateroom requests.
     */
    private lateinit var selectedProject: Project

    private lateinit var applicationClass: ApplicationClass

    private var adapterCabin: AdapterCabin<Stateroom>? = null

    private var selectedSection: Section? = null

    private lateinit var adapterTool: AdapterTool

    override fun handleRefreshToken() {

    }

    override fun handleNotification(message: String) {

    }

    override fun handleCommonAPI(requestCode: Int) {

    }


    /**
     * Ties the permission result back to checkPermission. All three permissions below are
     * required, and a denial of any one shows showPermissionDialog.
     */
    private val REQUEST_CODE_PERMISSIONS = 2001
    private var PERMISSIONS = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA
    )

    /**
     * Closes the drawer for any item and reports the selection as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

        }

        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * The search item is consumed with no action; items not matched here go to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.actionSearch -> return true
            android.R.id.home -> {
                // Open the navigation drawer when the home icon is selected from the toolbar
                findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Reacts only to the request sent by checkPermission.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {

            // Check that every requested permission has been granted
            var hasAllGranted = true

            // An empty result array leaves hasAllGranted true, so no dialog is shown in that case.
            if (grantResults.size != 0) {

                for (result in grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        hasAllGranted = false
                    }
                }
            }

            if (!hasAllGranted) {
                showPermissionDialog()
            }
        }
    }

    /**
     * Must run before initViews, because the tool list filled by initRecyclerView and the lists
     * used by hasToBeSynced are created here. The first stored User is cast without a null check,
     * so a user record has to exist in the database when the dashboard opens.
     */
    override fun initData(data: Intent) {
        applicationClass = ApplicationClass.instance!!
        syncDBTransaction = SyncDBTransaction(applicationContext)
        requestQueue = applicationClass.getRequestQueue()
        errorResponseHandler = ErrorResponseHandler(this)
        cabinList = ArrayList()
        stateroomInspectionList = ArrayList()
        stateroomCommentList = ArrayList()
        attachmentList = ArrayList()

        sectionList = ArrayList()
        toolList = ArrayList()
        user = syncDBTransaction.getFirstObject(User::class.java) as User
    }

    /**
     * The header close button and the drawer layout are looked up first because initListeners and
     * initDrawer use them. setViews runs last and binds the badge views that hasToBeSynced writes
     * to.
     */
    override fun initViews() {
        navigationView = findViewById<NavigationView>(R.id.nav_view)
        val headerView: View = navigationView.getHeaderView(0)
        ivClose = headerView.findViewById<ImageView>(R.id.ivClose)
        drawerLayout = findViewById(R.id.drawer_layout)
        initListeners()
        initDrawer()
        initActionBar()
        initRecyclerView()
        setViews()
    }

    /**
     * Badges start empty and only get counts when hasToBeSynced first runs, which happens when the
     * drawer opens or a menu item is selected.
     */
    private fun setViews() {
        val navMenu = navigationView.menu
        val syncMenuItem: MenuItem = navMenu.findItem(R.id.navActionItemSync)
        tvActionItem = MenuItemCompat.getActionView(syncMenuItem) as TextView
        tvActionItem.setTextColor(ContextCompat.getColor(applicationContext, R.color.white))
        tvActionItem.gravity = Gravity.CENTER_VERTICAL
        tvActionItem.text = ""

        val attachmentMenuItem: MenuItem = navMenu.findItem(R.id.navAttachment)
        tvAttachmentItem = MenuItemCompat.getActionView(attachmentMenuItem) as TextView
        tvAttachmentItem.setTextColor(ContextCompat.getColor(applicationContext, R.color.white))
        tvAttachmentItem.gravity = Gravity.CENTER_VERTICAL
        tvAttachmentItem.text = ""

        val commentMenuItem: MenuItem = navMenu.findItem(R.id.navCommentItemSync)
        tvCommentItem = MenuItemCompat.getActionView(commentMenuItem) as TextView
        tvCommentItem.setTextColor(ContextCompat.getColor(applicationContext, R.color.white))
        tvCommentItem.gravity = Gravity.CENTER_VERTICAL
        tvCommentItem.text = ""

        // Joins the two labels and their values with spaces and upper-cases the result.
        findViewById<TextView>(R.id.tvBuildVersion).text =
            String.format(
                "%s %s %s %s",
                getString(R.string.build),
                7,
                getString(R.string.version),
                "1.4.2"
            ).toUpperCase()

        // Shows the stored user's first name, last name and email in the drawer.
        findViewById<TextView>(R.id.tvUsername).text =
            String.format("%s %s", user.firstName, user.lastName)
        findViewById<TextView>(R.id.tvEmail).text = user.email

    }

    /**
     * The toggle is bound to the toolbar and overridden so that opening the drawer recounts
     * unsynced records before the badges are seen. syncState matches the toggle icon to the
     * drawer's current state.
     */
    private fun initDrawer() {
        val toggle: ActionBarDrawerToggle =
            object : ActionBarDrawerToggle(
                this,
                drawerLayout,
                findViewById(R.id.toolbar),
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
            ) {
                override fun onDrawerOpened(drawerView: View) {
                    super.onDrawerOpened(drawerView)
                    // The Boolean result is ignored here; the call only refreshes the badge
                    // counts.
                    hasToBeSynced()
                }
            }

        drawerLayout.setDrawerListener(toggle)
        toggle.syncState()
    }

    private fun initRecyclerView() {

        // Four spans per row, so items of span 2 sit two to a row.
        val gridLayoutManager =
            GridLayoutManager(this, 4, RecyclerView.VERTICAL, false)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val size = toolList.size
                var spanSize = 2
                // With an odd number of tools the last one fills the row. Example: 5 tools give
                // size / 2 * 2 = 4, so positions 0 to 3 get span 2 and position 4 (4 + 1 > 4) gets
                // span 4; with 6 tools every item gets span 2.
                if (size % 2 != 0) {
                    if (position + 1 > (size / 2 * 2))
                        spanSize = 4
                }
                return spanSize
            }
        }

        // Filled before the adapter is created. String items that reach onRecyclerItemClick are
        // compared with these titles.
        toolList.addAll(resources.getStringArray(R.array.array_tools).toList())

        findViewById<RecyclerView>(R.id.rvTools).layoutManager = gridLayoutManager
        adapterTool = AdapterTool(this, toolList, this)
        findViewById<RecyclerView>(R.id.rvTools).adapter = adapterTool
        findViewById<RecyclerView>(R.id.rvTools).setHasFixedSize(true)
    }

    private fun initListeners() {
        ivClose.setOnClickListener(this)
        findViewById<TextView>(R.id.tvLogout).setOnClickListener(this)
        findViewById<CustomTextViewBold>(R.id.tvProject).setOnClickListener(this)
        // Every drawer menu item triggers the same sync check. When hasToBeSynced finds pending
        // records the sync service is requested; otherwise the user is told there is nothing to
        // sync.
        navigationView.setNavigationItemSelectedListener(NavigationView.OnNavigationItemSelectedListener { menuItem ->
            if (hasToBeSynced()) {
                showMessage(getString(R.string.sync_syncing))
                // The syncing message is shown even without a connection, in which case
                // requestViaService starts nothing.
                requestViaService()
            } else {
                showMessage(getString(R.string.sync_error_no_item_to_sync))
            }
            menuItem.isChecked = true
            drawerLayout.closeDrawers()
            true
        })
    }

    /**
     * The toolbar becomes the action bar, and its title is cleared.
     */
    private fun initActionBar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setTitle("")
    }

    /**
     * Runs the permission check on every resume, so returning from a tool page restores the
     * project and requests a sync again.
     */
    override fun onResume() {
        super.onResume()
        checkPermission()
    }

    /**
     * Reloads unsynced inspections, comments and attachments into the three lists and writes their
     * counts to the badges. Returns true if any of them exists, or if any attachment is marked
     * deleted; deleted attachments are not counted on any badge. Example: 2 unsynced inspections
     * and nothing else show 2, 0 and 0 and return true.
     */
    private fun hasToBeSynced(): Boolean {
        var hasToSync = false

        stateroomInspectionList.clear()
        // A null result from the database counts as no records.
        syncDBTransaction.getUnsyncObjects(StateroomInspection::class.java)?.let {
            stateroomInspectionList.addAll(it as Collection<StateroomInspection>)
        }
        if (stateroomInspectionList.size > 0) {
            hasToSync = true
        }

        stateroomCommentList.clear()
        syncDBTransaction.getUnsyncObjects(StateroomComment::class.java)?.let {
            stateroomCommentList.addAll(it as Collection<StateroomComment>)
        }
        if (stateroomCommentList.size > 0) {
            hasToSync = true
        }

        attachmentList.clear()
        syncDBTransaction.getUnsyncObjects(Attachment::class.java)?.let {
            attachmentList.addAll(it as Collection<Attachment>)
        }
        if (attachmentList.size > 0) {
            hasToSync = true
        }

        // A null list of deleted attachments is replaced by an empty one so that isNotEmpty can be
        // called.
        if ((syncDBTransaction.getDeletedObjects(Attachment::class.java) as List<Attachment>?
                ?: ArrayList<Attachment>()).isNotEmpty()
        ) {
            hasToSync = true
        }

        tvActionItem.text = stateroomInspectionList.size.toString()
        tvAttachmentItem.text = attachmentList.size.toString()
        tvCommentItem.text = stateroomCommentList.size.toString()

        return hasToSync
    }

    /**
     * Without a connection nothing is started and no message is shown here.
     */
    private fun requestViaService() {
        if (ConnectivityReceiver.isConnected()) {
            startService(
                Intent(
                    this,
                    DashboardAPIRequestService::class.java
                )
            )
        }
    }

    /**
     * Saves the project name and ship code on the application object. That ship id later gates the
     * tool pages and is read back by checkPermission on resume. Both fields are force-unwrapped,
     * so a project that lacks either one throws.
     */
    private fun handleSelectedProject(ship: Project) {
        selectedProject = ship
        applicationClass.saveShipId(selectedProject.projectName!!, selectedProject.shipCode!!)
        findViewById<CustomTextViewBold>(R.id.tvProject).text = selectedProject.projectName

    }

    private fun goToPage(activityClass: Class<*>) {
        startActivity(
            Intent(
                applicationContext,
                activityClass
            )
        )
    }

    /**
     * Opens the option dialog in project mode and tells it the dashboard is the caller. It is
     * shown after the section columns download and when the project label is tapped.
     */
    private fun showProjectSelection() {
        val optionBundle = Bundle()
        optionBundle.putInt(CommonConstants.DATA_KEY_OPTION_TYPE, CommonConstants.OPTION_TYPE_PROJECT)
        optionBundle.putInt(
            CommonConstants.DATA_KEY_ACTIVITY,
            CommonConstants.ACTIVITY_DASHBOARD
        )
        showOption(optionBundle)
    }

    /**
     * On confirm, the background service is stopped, the local database deleted and the user
     * logged out, in that order; cancel only closes the dialog.
     */
    private fun showLogoutDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.logout))
        builder.setMessage(getString(R.string.dashboard_logout_message))
        builder.setPositiveButton(getString(R.string.logout)) { dialog, which ->
            stopBackgroundService()
            deleteDB()
            logout()
        }

        builder.setNegativeButton(getString(R.string.cancel)) { dialog, i ->
            dialog.dismiss()
        }

        val alert = builder.create()
        alert.show()
    }

    private fun showOption(optionBundle: Bundle) {
        val dialogFragmentOptionSelection =
            DialogFragmentOptionSelection.createInstance(optionBundle)
        dialogFragmentOptionSelection.show(supportFragmentManager, "create dialog")
    }

    /**
     * Retry runs checkPermission again, which requests the permissions anew while any is still
     * missing; Exit finishes this activity.
     */
    private fun showPermissionDialog() {
        val builder = android.support.v7.app.AlertDialog.Builder(this)
        builder.setTitle("Permission Denied")
        builder.setMessage("Permission needed to use the app.")
        builder.setPositiveButton("Retry") { dialog, which ->
            checkPermission()
        }

        builder.setNegativeButton("Exit app") { dialog, i ->
            finish()
        }

        val alert = builder.create()
        alert.show()
    }

    /**
     * When all permissions are held and a ship id is saved, the Project whose shipCode field
     * matches it is restored and the sync service is requested. Without a saved ship id, the
     * download chain starts at the project list.
     */
    private fun checkPermission() {
        // Verify that all required permissions have been granted.
        Log.i("TAG", (!PermissionHelper.hasPermissions(applicationContext, PERMISSIONS)).toString())
        if (!PermissionHelper.hasPermissions(applicationContext, PERMISSIONS)) {
            ActivityCompat.requestPermissions(
                this,
                PERMISSIONS,
                REQUEST_CODE_PERMISSIONS
            )
        } else {
            val shipId = applicationClass.shipId
            if (shipId != null) {
                syncDBTransaction.getDynamicRealmObject(Project::class.java, "shipCode", shipId)
                    ?.let {
                        selectedProject = it as Project
                    }
                findViewById<CustomTextViewBold>(R.id.tvProject).text =
                    selectedProject.projectName
                requestViaService()
            } else {
                requestGetShips()
            }
        }
    }

    /**
     * A back press closes an open drawer first, and leaves the screen only when the drawer is
     * already closed.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * One loader serves every request. It is hidden at the start of each callback and shown again,
     * with a new label, by the next request.
     */
    private fun showLoader(isLoading: Boolean, message: String) {
        findViewById<TextView>(R.id.tvLoaderLabel).text = message
        findViewById<LinearLayout>(R.id.llLoaderContainer).visibility =
            if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * Anchored to the loader container and drawn black with white text.
     */
    private fun showMessage(message: String) {
        val snackbar = Snackbar.make(
            findViewById<LinearLayout>(R.id.llLoaderContainer),
            message,
            Snackbar.LENGTH_LONG
        )
        val sbView = snackbar.view
        sbView.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.black))
        val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
        textView.setTextColor(ContextCompat.getColor(applicationContext, R.color.white))
        snackbar.show()
    }

    /**
     * Drives the download chain, storing each response before the next request is queued. Order:
     * projects, statuses, section columns, then the project picker opens. A picked project leads
     * to the stateroom list, its paged values, attachments per stateroom, attachments per
     * inspection, comments and finally sections, which end the chain.
     */
    override fun onSuccess(requestCode: Int, response: Any) {
        super.onSuccess(requestCode, response)
        showLoader(false, "")
        when (requestCode) {
            APIRequestCode.CODE_GET_SHIP -> {
                handleListResponse(response)
                requestGetStatus()
            }
            APIRequestCode.CODE_GET_SECTIONS -> {
                handleListResponse(response)
            }
            APIRequestCode.CODE_GET_SECTION_COLUMNS -> {
                handleListResponse(response)
                showProjectSelection()
            }
            APIRequestCode.CODE_GET_STATUS -> {
                handleListResponse(response)
                requestGetSectionColumns("")
            }
            APIRequestCode.CODE_GET_STATE_ROOM_LIST -> {
                handleListResponse(response)
                // Paging of values restarts at the first page for the newly listed project.
                offset = 1
                requestGetStateRoomListGroupingValues(
                    applicationClass.shipId!!, ""
                )
            }
            APIRequestCode.CODE_GET_STATE_ROOM_GROUP_LIST_VALUES -> {
                handleListResponse(response)
                // Paging continues while a page is full (500 items, the page size), so a shorter
                // page ends it. Example: pages of 500, 500 and 80 items are fetched with offsets 1,
                // 2 and 3, then stateroom attachments are requested.
                if ((response as List<*>).size >= 500) {
                    offset++
                    requestGetStateRoomListGroupingValues(
                        applicationClass.shipId!!, ""
                    )
                } else {
                    requestGetAttachmentsPerStateroom()
                }
            }
            APIRequestCode.CODE_GET_ATTACHMENTS -> {
                handleListResponse(response)
                requestGetAttachmentsPerInspection()
            }
            APIRequestCode.CODE_GET_ATTACHMENTS_PER_INSPECTION -> {
                handleListResponse(response)
                requestGetComments(selectedProject.shipCode!!)
            }
            APIRequestCode.CODE_GET_COMMENTS -> {
                handleListResponse(response)
                requestGetSections()
            }
        }
    }

    /**
     * Keeps the chain moving when a step fails by queuing the same next request as onSuccess,
     * without storing anything. Sections and section columns end the chain here, so a failed
     * section column download does not open the project picker.
     */
    override fun onFailed(requestCode: Int, message: String) {
        super.onFailed(requestCode, message)
        showLoader(false, "")
        when (requestCode) {
            APIRequestCode.CODE_GET_SHIP -> {
                requestGetStatus()
            }
            APIRequestCode.CODE_GET_SECTIONS -> {

            }
            APIRequestCode.CODE_GET_SECTION_COLUMNS -> {
            }
            APIRequestCode.CODE_GET_STATUS -> {
                requestGetSectionColumns("")
            }
            APIRequestCode.CODE_GET_STATE_ROOM_LIST -> {
                // The values still start from the first page of this project.
                offset = 1
                requestGetStateRoomListGroupingValues(
                    selectedProject.shipCode!!, ""
                )
            }
            APIRequestCode.CODE_GET_STATE_ROOM_GROUP_LIST_VALUES -> {
                // A failed page ends paging; pages already stored stay, and the chain moves on to
                // attachments.
                requestGetAttachmentsPerStateroom()
            }
            APIRequestCode.CODE_GET_ATTACHMENTS -> {
                requestGetAttachmentsPerInspection()
            }
            APIRequestCode.CODE_GET_ATTACHMENTS_PER_INSPECTION -> {
                requestGetComments(selectedProject.shipCode!!)
            }
            APIRequestCode.CODE_GET_COMMENTS -> {
                requestGetSections()
            }
        }
    }

    /**
     * Every response is treated as a list of database objects and added to local storage.
     */
    private fun handleListResponse(data: Any?) {
        syncDBTransaction.add(data as List<RealmObject>)
    }

    /**
     * Each request method follows one pattern. It shows the loader with its own label, sets that
     * request code on the shared error handler, builds the request passing this activity, tags it
     * and queues it.
     */
    private fun requestGetShips() {
        showLoader(true, "Downloading projects...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_SHIP)
        val stringRequest =
            CommonAPI.getProjects(
                APIRequestCode.CODE_GET_SHIP,
                this,
                errorResponseHandler
            )
        stringRequest.tag = "MAIN-DASHBOARD-TAG"
        requestQueue.add(stringRequest)
    }

    /**
     * Last step of the chain; its success and failure both end with the loader hidden.
     */
    private fun requestGetSections() {
        showLoader(true, "Downloading sections...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_SECTIONS)
        val stringRequest =
            CTrainAPI.getSections(
                APIRequestCode.CODE_GET_SECTIONS,
                this,
                errorResponseHandler
            )
        stringRequest.tag = "MAIN-DASHBOARD-TAG"
        requestQueue.add(stringRequest)
    }

    /**
     * Every caller in this class passes an empty section.
     */
    private fun requestGetSectionColumns(section: String) {
        showLoader(true, "Downloading section column...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_SECTION_COLUMNS)
        val stringRequest =
            CTrainAPI.getSectionColumns(
                APIRequestCode.CODE_GET_SECTION_COLUMNS,
                section,
                this,
                errorResponseHandler
            )
        stringRequest.tag = "MAIN-DASHBOARD-TAG"
        requestQueue.add(stringRequest)
    }

    /**
     * Reached after projects, whether the project download succeeded or failed.
     */
    private fun requestGetStatus() {
        showLoader(true, "Downloading status...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_STATUS)
        val stringRequest =
            CTrainAPI.getStatus(APIRequestCode.CODE_GET_STATUS, this, errorResponseHandler)
        stringRequest.tag = "MAIN-DASHBOARD-TAG"
        requestQueue.add(stringRequest)
    }

    /**
     * Reached only from a project selection in onRecyclerItemClick.
     */
    private fun requestGetStateRoomList(shipCode: String) {
        showLoader(true, "Downloading staterooms...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_STATE_ROOM_LIST)
        val stringRequest = CTrainAPI.getStateroomList(
            APIRequestCode.CODE_GET_STATE_ROOM_LIST,
            shipCode,
            this,
            errorResponseHandler
        )
        stringRequest.tag = "MAIN-DASHBOARD-TAG"
        requestQueue.add(stringRequest)
    }

    /**
     * Page number for stateroom values, starting at 1. It is reset when a stateroom list succeeds
     * or fails and increased after each full page.
     */
    private var offset = 1

    /**
     * Sends the current offset as text, so the page requested depends on where the paging in
     * onSuccess has reached.
     */
    private fun requestGetStateRoomListGroupingValues(shipCode: String, section: String) {
        showLoader(true, "Downloading stateroom values...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_STATE_ROOM_GROUP_LIST_VALUES)
        val stringRequest = CTrainAPI.getStateRoomGroupingListValues(
            APIRequestCode.CODE_GET_STATE_ROOM_GROUP_LIST_VALUES,
            shipCode,
            section,
            offset.toString(),
            this,
            errorResponseHandler
        )
        stringRequest.tag = "MAIN-DASHBOARD-TAG"
        requestQueue.add(stringRequest)
    }

    private var searchText = ""

    /**
     * Its result, success or failure, leads on to requestGetSections.
     */
    private fun requestGetComments(shipCode: String) {
        showLoader(true, "Downloading comments...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_COMMENTS)
        val stringRequest =
            CTrainAPI.getComments(
                APIRequestCode.CODE_GET_COMMENTS,
                shipCode,
                this,
                errorResponseHandler
            )
        stringRequest.tag = "MAIN-DASHBOARD-TAG"
        requestQueue.add(stringRequest)
    }

    /**
     * Differs from requestGetAttachmentsPerInspection only in the true flag and its request code,
     * which routes the result to the per-inspection step next.
     */
    private fun requestGetAttachmentsPerStateroom() {
        showLoader(true, "Downloading attachments...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_ATTACHMENTS)
        val stringRequest =
            CTrainAPI.getAttachments(
                APIRequestCode.CODE_GET_ATTACHMENTS,
                "",
                true,
                "",
                this,
                errorResponseHandler
            )
        stringRequest.tag = "MAIN-DASHBOARD-TAG"
        requestQueue.add(stringRequest)
    }


    /**
     * Same call as the per-stateroom request with the flag false; the comments download follows
     * it.
     */
    private fun requestGetAttachmentsPerInspection() {
        showLoader(true, "Downloading attachments...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_ATTACHMENTS_PER_INSPECTION)
        val stringRequest =
            CTrainAPI.getAttachments(
                APIRequestCode.CODE_GET_ATTACHMENTS_PER_INSPECTION,
                "",
                false,
                "",
                this,
                errorResponseHandler
            )
        stringRequest.tag = "MAIN-DASHBOARD-TAG"
        requestQueue.add(stringRequest)
    }

    /**
     * Cancels every request still queued with the shared tag, so no callback of the chain runs
     * after the screen is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        requestQueue.cancelAll("MAIN-DASHBOARD-TAG")
    }
}
