/*
 * Shows a vertical list of benchmark files fetched from the server. onCreate reads the "list-id"
 * argument, takes the shared request queue from ApplicationClass and creates an empty file list.
 * initViews then builds the adapter around that same list and queues the request. onSuccess
 * appends the response to the list and refreshes the adapter. Row clicks come back through
 * onRecyclerItemClick and are passed on to the host activity captured in onAttach.
 */
package com.ralviria.ctrain_android.controllers.benchmark

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.android.volley.RequestQueue
import com.ralviria.ctrain_android.R
import com.ralviria.ctrain_android.api.BenchmarkAPI
import com.ralviria.ctrain_android.bases.BaseFragmentActivity
import com.ralviria.ctrain_android.business.ApplicationClass
import com.ralviria.ctrain_android.constants.APIRequestCode
import com.ralviria.ctrain_android.dao.SyncDBTransaction
import com.ralviria.ctrain_android.interfaces.ErrorResponseHandler
import com.ralviria.ctrain_android.interfaces.RecyclerViewClickListener
import com.ralviria.ctrain_android.models.BenchmarkFile

import io.realm.RealmObject

import kotlinx.android.synthetic.main.fragment_files.*

class FragmentFiles : BaseFragmentActivity(), RecyclerViewClickListener<Any> {
    private lateinit var adapterFiles: AdapterFiles
    private var searchKey: String = ""
    private var parentId: String = ""
    private lateinit var recyclerViewClickListener: RecyclerViewClickListener<Any>
    private lateinit var applicationClass: ApplicationClass
    private lateinit var syncDBTransaction: SyncDBTransaction<RealmObject>
    private lateinit var requestQueue: RequestQueue
    private lateinit var fileList: MutableList<BenchmarkFile>


    // Passes the click through unchanged, so the host activity receives position and item exactly
    // as the adapter reported them.
    override fun onRecyclerItemClick(position: Int, any: Any) {
        recyclerViewClickListener.onRecyclerItemClick(position,any)
    }

    override fun handleCommonAPI(requestCode: Int) {

    }

    companion object {
        /**
         * A null bundle is allowed: getArgumentsTransferredData then skips it and parentId stays
         * an empty string.
         */
        fun createInstance(data: Bundle?): FragmentFiles {
            val fragment = FragmentFiles()
            fragment.arguments = data
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        getArgumentsTransferredData(arguments)
        super.onCreate(savedInstanceState)
        // The !! throws if the application singleton has not been set yet.
        applicationClass = ApplicationClass.instance!!
        syncDBTransaction = SyncDBTransaction(activity!!)
        requestQueue = applicationClass.getRequestQueue()
        // The adapter is given this same list object, so later additions appear after a notify
        // without handing it a new list.
        fileList = ArrayList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_files, container, false)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Throws ClassCastException if the host activity does not implement
        // RecyclerViewClickListener.
        recyclerViewClickListener = activity as RecyclerViewClickListener<Any>
    }

    private fun getArgumentsTransferredData(arguments: Bundle?) {
        if (arguments != null) {
            parentId = arguments.getString("list-id")

        }
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        initRecyclerView()
        // The adapter must exist before the request goes out, because onSuccess calls
        // notifyDataSetChanged on it.
        requestGetFiles()
    }

    // The files of the chosen project fill the list the adapter already holds.
    override fun onSuccess(requestCode: Int, `object`: Any) {
        if (requestCode == APIRequestCode.CODE_GET_BENCHMARK_FILES) {
            // Items are appended rather than replacing what is there, so a second successful
            // response adds its files after the first.
            fileList.addAll(`object` as List<BenchmarkFile>)
            adapterFiles.notifyDataSetChanged()
        }
    }

    private fun requestGetFiles() {
        // The same request code goes to both the success path and the error handler, and onSuccess
        // acts only on this code.
        val request = BenchmarkAPI.getFiles(APIRequestCode.CODE_GET_BENCHMARK_FILES, this,
                ErrorResponseHandler(APIRequestCode.CODE_GET_BENCHMARK_FILES, this))
        requestQueue.add(request)
    }

    private fun initRecyclerView() {
        val recyclerViewLayoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        adapterFiles = AdapterFiles(activity!!.applicationContext, fileList, this)
        rvFiles.layoutManager = recyclerViewLayoutManager
        rvFiles.setAdapter(adapterFiles)
        rvFiles.setHasFixedSize(true)
    }
}
