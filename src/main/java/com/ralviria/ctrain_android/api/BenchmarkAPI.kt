/*
 * Builds Volley POST requests that fetch the benchmark files and folders for the current ship,
 * taking the access token and ship id from the ApplicationClass singleton. Each listener parses
 * the JSON reply into an APIResponse, writes its data back to JSON and parses it again into a
 * typed list, then passes the list or the failure message to the VolleyResponseHandler under the
 * caller's requestCode. Neither method adds the request to a queue; the caller sends it, and
 * network errors go straight to errorListener.
 */
package com.ralviria.ctrain_android.api

import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralviria.ctrain_android.business.ApplicationClass
import com.ralviria.ctrain_android.constants.APIConstants
import com.ralviria.ctrain_android.helpers.VolleyPostRequestHelper
import com.ralviria.ctrain_android.interfaces.VolleyResponseHandler
import com.ralviria.ctrain_android.models.APIResponse
import com.ralviria.ctrain_android.models.BenchmarkFile
import com.ralviria.ctrain_android.models.Section
import com.ralviria.ctrain_android.utilities.GSONUtility
import com.ralviria.ctrain_android.utilities.SocketTimeOut
import org.json.JSONObject

object BenchmarkAPI {

    /**
     * Get list of all files.
     * */
    fun getFiles(requestCode: Int,
                 responseHandler: VolleyResponseHandler,
                 errorListener: Response.ErrorListener): Request<*> {
        val instance = ApplicationClass.instance

        val url = String.format("%s/%s/%s",
                APIConstants.DOMAIN,
                "CTrainBenchmark",
                "getFilesByProjectId")

        val params = HashMap<String, String>()
        // The !! operators throw NullPointerException if ApplicationClass has no instance or no
        // access token, so a login must come first; a missing ship id is sent as an empty string
        // instead.
        params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = instance!!.accessToken!!
        params["tag"] = "1"
        params["shipcode"] = instance.shipId ?: ""

        val request = VolleyPostRequestHelper(Request.Method.POST, url, params,
                Response.Listener<JSONObject> { response ->
                    val apiResponse = GSONUtility.createGsonBuilder().create().fromJson(response.toString(), APIResponse::class.java)
                    if (apiResponse.isSuccess) {
                        // Writing data back to JSON and reading it with an anonymous TypeToken
                        // subclass keeps the generic element type that erasure would drop, so the
                        // elements come out as BenchmarkFile objects.
                        val list = GSONUtility.createGsonBuilder()
                                .create()
                                .fromJson<List<BenchmarkFile>>(Gson().toJson(
                                        apiResponse.data),
                                        object : TypeToken<ArrayList<BenchmarkFile>>() {}.type)
                        // If data is null, Gson writes "null" and parsing that yields null, so
                        // onSuccess can receive null instead of an empty list.
                        responseHandler.onSuccess(requestCode, list)
                    } else {
                        // A failed response without a message passes an empty string, so the
                        // handler always gets a non-null string.
                        responseHandler.onFailed(requestCode, apiResponse.message ?: "")
                    }
                }, errorListener)
        request.setRetryPolicy(SocketTimeOut.retryPolicy)
        return request
    }

    /**
     * Get list of all folders.
     * */
    fun getFolders(requestCode: Int,
                   responseHandler: VolleyResponseHandler,
                   errorListener: Response.ErrorListener): Request<*> {
        val instance = ApplicationClass.instance

        // Works like getFiles, with the same parameters and failure handling, but calls the
        // folders endpoint and parses Section elements.
        val url = String.format("%s/%s/%s",
                APIConstants.DOMAIN,
                "CTrainBenchmark",
                "getFoldersByProjectId")

        val params = HashMap<String, String>()
        params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = instance!!.accessToken!!
        params["tag"] = "1"
        params["shipcode"] = instance.shipId ?: ""

        val request = VolleyPostRequestHelper(Request.Method.POST, url, params,
                Response.Listener<JSONObject> { response ->
                    val apiResponse = GSONUtility.createGsonBuilder().create().fromJson(response.toString(), APIResponse::class.java)
                    if (apiResponse.isSuccess) {
                        val list = GSONUtility.createGsonBuilder()
                                .create()
                                .fromJson<List<Section>>(Gson().toJson(
                                        apiResponse.data),
                                        object : TypeToken<ArrayList<Section>>() {}.type)
                        // As in getFiles, a null data field reaches the handler as a null list.
                        responseHandler.onSuccess(requestCode, list)
                    } else {
                        responseHandler.onFailed(requestCode, apiResponse.message ?: "")
                    }
                }, errorListener)
        // Every request gets the same SocketTimeOut retry policy before it is returned to the
        // caller.
        request.setRetryPolicy(SocketTimeOut.retryPolicy)
        return request
    }
}
