/*
 * Runs the benchmark screen: it sets a toolbar with an up arrow, places the files fragment in its
 * container and, when the filter icon is tapped, opens the option dialog for choosing a project.
 * initData creates the app-level references and empty lists, and initViews then builds the toolbar
 * before adding the fragment.
 */
package com.ralviria.ctrain_android.controllers.benchmark

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.MenuItem
import android.view.View

import com.android.volley.RequestQueue
import com.ralviria.ctrain_android.R
import com.ralviria.ctrain_android.bases.BaseActivity
import com.ralviria.ctrain_android.business.ApplicationClass
import com.ralviria.ctrain_android.constants.CommonConstants
import com.ralviria.ctrain_android.controllers.commonViews.DialogFragmentOptionSelection
import com.ralviria.ctrain_android.dao.SyncDBTransaction
import com.ralviria.ctrain_android.interfaces.ErrorResponseHandler
import com.ralviria.ctrain_android.interfaces.RecyclerViewClickListener
import com.ralviria.ctrain_android.models.Project
import com.ralviria.ctrain_android.models.StateroomInspection

import io.realm.RealmObject

/**
 * Takes list taps through RecyclerViewClickListener and view taps through the onClick it
 * overrides.
 */
class ActivityBenchmark : BaseActivity(), RecyclerViewClickListener<Any>{
    private var errorResponseHandler :ErrorResponseHandler? = null
    private lateinit var syncDBTransaction :SyncDBTransaction<RealmObject>
    private lateinit var applicationClass : ApplicationClass
    private lateinit var requestQueue : RequestQueue
    private lateinit var projectList :List<Project>
    private var selectedProject :Project? = null
    private lateinit var pieStatusLabelList :List<String>
    private lateinit var inspectionList :List<StateroomInspection>

    override fun getLayoutId(): Int {
        return R.layout.activity_benchmark
    }

    override fun initData(data: Intent) {
        // Requires ApplicationClass.instance to be set already; a null instance throws here.
        applicationClass = ApplicationClass.instance!!
        syncDBTransaction = SyncDBTransaction(applicationContext)
        requestQueue = applicationClass.getRequestQueue()
        // The lists start empty, so these lateinit fields are set before anything reads them.
        projectList = ArrayList()
        pieStatusLabelList = ArrayList()
        inspectionList = ArrayList()
    }

    override fun initViews() {
        initActionBar()
        setViews()
        initListeners()
    }

    private fun setViews(){
        addDefaultFragment()
    }

    private fun initListeners(){
    }

    private fun showProjectSelection() {
            // Arguments for the option dialog: a project-type choice, tagged with the graph
            // activity code as its caller.
            val bundle = Bundle()
            bundle.putInt(CommonConstants.DATA_KEY_OPTION_TYPE, CommonConstants.OPTION_TYPE_PROJECT)
            bundle.putInt(CommonConstants.DATA_KEY_ACTIVITY, CommonConstants.ACTIVITY_GRAPH)
            showOption(bundle)
    }

    private fun showOption(bundle :Bundle) {
        DialogFragmentOptionSelection.createInstance(bundle).show(supportFragmentManager, "create dialog")
    }

    override fun handleRefreshToken() {
    }


    override fun handleNotification(message: String) {
    }

    override fun handleCommonAPI(requestCode: Int) {
    }

    override fun onRecyclerItemClick(position: Int, obj: Any) {
        if(obj is Project){
        }
    }

    override fun onClick(view: View) {
        // The base handling runs for every tapped view before this screen checks for the filter
        // icon.
        super.onClick(view)
        when(view.id){
            R.id.ivFilterGraph -> {
                showProjectSelection()
            }
        }
    }
    private fun initActionBar(){
        this.setSupportActionBar(findViewById(R.id.toolbar))
        // Not null only because the toolbar was set as the action bar on the line above.
        val actionBar = supportActionBar!!
        actionBar.setHomeButtonEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.title = getString(R.string.dashboard_graphs)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow acts as Back and returns true to mark the item handled.
            android.R.id.home -> {
                this.onBackPressed()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }

    }

    /**
     * Uses add, not replace, so the files fragment is added only to an empty container; a recreated
     * screen keeps the fragment restored there.
     */
    private fun addDefaultFragment(){
        if (supportFragmentManager.findFragmentById(R.id.flContainer) != null) return
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // commitAllowingStateLoss lets the add run even after state is saved, at the cost of
        // losing it if the activity is then restored from that state.
        fragmentTransaction.add(R.id.flContainer, FragmentFiles.createInstance(null), CommonConstants.FRAGMENT_TAG_BENCHMARK_FILES)
                .commitAllowingStateLoss()
    }

    private fun switchFragment(fragment: Fragment, tag :String){
        // Unlike addDefaultFragment, replace removes whatever fragment the container holds.
        supportFragmentManager.beginTransaction().replace(R.id.flContainer, fragment, tag).commitAllowingStateLoss()
    }
}
