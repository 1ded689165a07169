/*
 * Presents a full-screen dialog where the user picks an option from a searchable list, then passes
 * the choice back to the activity that opened it. initData reads the option type and the caller
 * type from the bundle. For the project option type, initViews loads every Project from the
 * database and wires an AdapterOption to the list. Each keystroke in the search box then filters
 * that adapter. A click on a row is forwarded to the host activity chosen by activityType, after
 * which the dialog hides.
 */
package com.ralviria.ctrain_android.controllers.commonViews

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText

import com.ralviria.ctrain_android.R
import com.ralviria.ctrain_android.bases.BaseDialogFragment
import com.ralviria.ctrain_android.constants.CommonConstants
import com.ralviria.ctrain_android.controllers.cabinList.ActivityCabinList
import com.ralviria.ctrain_android.controllers.graphs.ActivityGraphs
import com.ralviria.ctrain_android.controllers.mainDashboard.ActivityMainDashboard
import com.ralviria.ctrain_android.controllers.reports.ActivityReports
import com.ralviria.ctrain_android.dao.SyncDBTransaction
import com.ralviria.ctrain_android.interfaces.RecyclerViewClickListener
import com.ralviria.ctrain_android.models.Project

import io.realm.RealmObject

import java.util.ArrayList

/*
 * Custom dialog for selection of options set
*/
class DialogFragmentOptionSelection : BaseDialogFragment(), RecyclerViewClickListener<Any> {

    /**
     * Selects which option list to show. It defaults to the project type when the bundle has no
     * value.
     */
    private var optionType: Int = 0
    /**
     * Code of the opening activity, used to choose the cast in onRecyclerItemClick. getInt gives 0
     * when the key is absent.
     */
    private var activityType: Int = 0
    private var parentId: String? = null
    private var toolbar: Toolbar? = null
    private var rvItems: RecyclerView? = null
    private var etSearch: EditText? = null
    private lateinit var projectList: MutableList<Project>
    private lateinit var statusList: MutableList<String>

    private var isWithAllSelection = true
    /**
     * Assigned only in initRecyclerView, which runs only for the project option type, and the
     * search listener reads it on every text change.
     */
    private lateinit var adapterOption: AdapterOption<*>
    private lateinit var dbTransaction: SyncDBTransaction<RealmObject>

    override fun initMain() {
        setLayoutId(R.layout.dialog_fragment_option_selection)
    }

    override fun initData(data: Bundle?) {
        projectList = ArrayList()
        statusList = ArrayList()
        // activity!! means this must run while the fragment is attached to an activity.
        dbTransaction = SyncDBTransaction(activity!!.applicationContext)
        if (data != null) {
            optionType = data.getInt(CommonConstants.DATA_KEY_OPTION_TYPE, CommonConstants.OPTION_TYPE_PROJECT)
            activityType = data.getInt(CommonConstants.DATA_KEY_ACTIVITY)
        }
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        setViewToAnimate(view.findViewById(R.id.rlParent))
        setAnimationEnter(R.anim.anim_slide_in_right)
        setAnimationExit(R.anim.anim_slide_out_right)

        rvItems = view.findViewById(R.id.rvItems)
        toolbar = view.findViewById(R.id.toolbar)
        etSearch = view.findViewById(R.id.etSearch)

        if (optionType == CommonConstants.OPTION_TYPE_PROJECT) {
            // The cast treats the query result as a Project list, and a null result leaves
            // projectList empty.
            var projects = dbTransaction.getAll(Project::class.java) as MutableList<Project>?
            if (projects != null) {
                projectList.addAll(projects)
            }
            toolbar!!.title = getString(R.string.select_project)
            initRecyclerView(projectList)
        }
        initToolbarListener()
        initSearchListener()
    }

    private fun initSearchListener() {
        etSearch!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Filtering runs on each change to the text, not after editing ends.
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

                adapterOption.filter(charSequence.toString())
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    override fun hasToolbar(): Boolean {
        return false
    }

    override fun handleCommonAPI(requestCode: Int) { //No process
    }

    override fun handleRefreshToken() { //No process
    }

    private fun initToolbarListener() {
        toolbar!!.setNavigationIcon(R.drawable.ic_back_dark)
        // Back navigation only hides the dialog and sends no selection.
        toolbar!!.setNavigationOnClickListener { hideParent() }
    }

    private fun <T> initRecyclerView(list: MutableList<T>) {
        // The adapter receives projectList itself, not a copy, so its filtering edits this
        // fragment's list, and this fragment is its click listener.
        adapterOption = AdapterOption(activity!!, list, this)
        rvItems!!.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        rvItems!!.adapter = adapterOption
        rvItems!!.setHasFixedSize(true)
    }

    /**
     * The position passed on is always 0, not the clicked position. The host must be the activity
     * class that matches activityType, or the cast throws ClassCastException. Unknown types send
     * nothing but still hide the dialog.
     */
    override fun onRecyclerItemClick(position: Int, `object`: Any) {
        when (activityType) {
            CommonConstants.ACTIVITY_DASHBOARD -> (activity as ActivityMainDashboard)
                    .onRecyclerItemClick(0, `object`)
            CommonConstants.ACTIVITY_GRAPH -> (activity as ActivityGraphs)
                    .onRecyclerItemClick(0, `object`)
            CommonConstants.ACTIVITY_REPORT -> (activity as ActivityReports)
                    .onRecyclerItemClick(0, `object`)
            CommonConstants.ACTIVITY_CABIN_LIST -> (activity as ActivityCabinList)
                    .onRecyclerItemClick(0, `object`)
            else -> {
            }
        }
        hideParent()
    }

    override fun isCustomDialog(): Boolean {
        return true
    }

    companion object {

        /**
         * Stores the bundle as the fragment's arguments. It should hold the option type and
         * activity type keys that initData reads.
         */
        fun createInstance(data: Bundle?): DialogFragmentOptionSelection {
            val dialogFragment = DialogFragmentOptionSelection()
            dialogFragment.arguments = data
            return dialogFragment
        }
    }
}
