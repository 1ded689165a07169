/*
 * Builds the POST request that fetches the projects tied to the current user's access token for
 * module link "ctrain_v3". On success the response data is turned into a Project list and passed
 * to onSuccess with the caller's request code; failures go to onFailed, and transport errors go to
 * the error listener.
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
import com.ralviria.ctrain_android.models.Project
import com.ralviria.ctrain_android.utilities.GSONUtility
import com.ralviria.ctrain_android.utilities.SocketTimeOut

object CommonAPI {

    fun getProjects(requestCode: Int, responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*> {
        val app = ApplicationClass.instance
        val url = String.format("%s/%s/%s", APIConstants.DOMAIN, "general", "getProjectListByUserModuleV2")
        val params: MutableMap<String, String> = HashMap<String, String>()
        // The !! throws NullPointerException if the application instance or its access token is
        // not set yet.
        params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = app!!.accessToken!!
        params["tag"] = "1"
        params["module_link"] = "ctrain_v3"
        val request = VolleyPostRequestHelper(Request.Method.POST, url, params, Response.Listener { response ->
            val apiResponse = GSONUtility.createGsonBuilder().create().fromJson(response.toString(), APIResponse::class.java)
            if (apiResponse.isSuccess) {
                // The untyped data is written back to JSON and re-read as a list of Project so
                // that the handler receives typed objects.
                val projectList: List<Project> = GSONUtility.createGsonBuilder().create().fromJson<ArrayList<Project>>(Gson().toJson(apiResponse.data), object : TypeToken<ArrayList<Project?>?>() {}.type)
                responseHandler.onSuccess(requestCode, projectList)
            } else {
                // A failure response without a message reaches onFailed with an empty message.
                responseHandler.onFailed(requestCode, apiResponse.message ?: "")
            }
        }, errorListener)
        // Uses the standard retry policy, not the extended one that BulkAPI applies.
        request.retryPolicy = SocketTimeOut.retryPolicy
        return request
    }
}
