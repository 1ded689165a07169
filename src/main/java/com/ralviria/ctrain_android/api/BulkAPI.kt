/*
 * Builds Volley POST requests that send many inspection records in one call. Each method flattens
 * a list of InspectionData into indexed form fields and adds the stored access token and a fixed
 * tag, then returns the request; nothing here adds it to a queue. A response is parsed into
 * APIResponse and routed to the shared VolleyResponseHandler, tagged with the caller's request
 * code. On success the handler gets a typed list, or the message text for deletions; on failure it
 * gets the message, and transport errors go to the supplied error listener.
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
import com.ralviria.ctrain_android.models.InspectionData
import com.ralviria.ctrain_android.models.StateroomComment
import com.ralviria.ctrain_android.models.StateroomInspection
import com.ralviria.ctrain_android.utilities.GSONUtility
import com.ralviria.ctrain_android.utilities.SocketTimeOut

object BulkAPI {

    /**
     * Sends each item's status, list, section, column, comment, done flag and quantity to
     * updateStatusMultiple. On success it reports the returned StateroomInspection list. An empty
     * list posts only the token and tag. Any null field on an item is sent as an empty string
     * rather than being left out.
     */
    fun bulkUpdateStatus(requestCode: Int, items: List<InspectionData>, responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*> {
        // Produces DOMAIN followed by "/new_building/CTrain/v3/CTrainSsIT/updateStatusMultiple".
        val url = String.format("%s/%s/%s", APIConstants.DOMAIN, "new_building/CTrain/v3/CTrainSsIT", "updateStatusMultiple")
        val app = ApplicationClass.instance
        val params: MutableMap<String, String> = HashMap<String, String>()
        // Requires ApplicationClass.instance and its accessToken to be set; otherwise the !!
        // throws NullPointerException before any request exists.
        params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = app!!.accessToken!!
        params["tag"] = "1"
        var key: String
        var value: String
        // Each item is sent as form-encoded array entries: data[index][field]
        for (i in items.indices) {
            // For the second item (i = 1) this yields the key "data[1][status]". The index makes
            // every key distinct, so one item's fields never overwrite another's in the map.
            key = String.format("%s[%s][%s]", "data", i.toString(), "status")
            value = items[i].statusTxt ?: ""
            params[key] = value

            key = String.format("%s[%s][%s]", "data", i.toString(), "listid")
            value = items[i].listid ?: ""
            params[key] = value

            key = String.format("%s[%s][%s]", "data", i.toString(), "sectionid")
            value = items[i].sectionId ?: ""
            params[key] = value

            key = String.format("%s[%s][%s]", "data", i.toString(), "columnid")
            value = items[i].colId ?: ""
            params[key] = value

            key = String.format("%s[%s][%s]", "data", i.toString(), "comment")
            value = items[i].comments ?: ""
            params[key] = value

            key = String.format("%s[%s][%s]", "data", i.toString(), "is_done")
            value = items[i].isDone ?: ""
            params[key] = value

            key = String.format("%s[%s][%s]", "data", i.toString(), "qty")
            value = items[i].qty ?: ""
            params[key] = value
        }
        val request = VolleyPostRequestHelper(Request.Method.POST, url, params, Response.Listener { response ->
            val apiResponse = GSONUtility.createGsonBuilder().create().fromJson(response.toString(), APIResponse::class.java)
            if (apiResponse.isSuccess) {
                // apiResponse.data arrives untyped, so it is serialized back to JSON with a plain
                // Gson and re-read with the utility's builder as a list of StateroomInspection.
                val inspectionList: List<StateroomInspection> = GSONUtility.createGsonBuilder().create().fromJson<ArrayList<StateroomInspection>>(Gson().toJson(apiResponse.data), object : TypeToken<ArrayList<StateroomInspection?>?>() {}.type)
                responseHandler.onSuccess(requestCode, inspectionList)
            } else {
                responseHandler.onFailed(requestCode, apiResponse.message ?: "")
            }
        }, errorListener)
        // Uses the extended retry policy, which is likely suited to slower bulk writes; CommonAPI
        // uses the standard one.
        request.retryPolicy = SocketTimeOut.retryPolicyExtended
        return request
    }

    /**
     * Follows the same steps as bulkUpdateStatus but posts to addCommentMultiple. It sends
     * comments plus the inspected, backtracking, handover and punchlist fields, and on success
     * reports a StateroomComment list. The text field here is named "comments", whereas
     * bulkUpdateStatus sends it as "comment".
     */
    fun bulkUpdateCommentsMultiple(requestCode: Int, items: List<InspectionData>, responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*> {
        val url = String.format("%s/%s/%s", APIConstants.DOMAIN, "new_building/CTrain/v3/CTrainSsIT", "addCommentMultiple")
        val app = ApplicationClass.instance
        val params: MutableMap<String, String> = HashMap<String, String>()
        params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = app!!.accessToken!!
        params["tag"] = "1"
        var key: String
        var value: String
        // Each item is sent as form-encoded array entries: data[index][field]
        for (i in items.indices) {
            // For the first item (i = 0) this yields "data[0][comments]".
            key = String.format("%s[%s][%s]", "data", i.toString(), "comments")
            value = items[i].comments ?: ""
            params[key] = value

            key = String.format("%s[%s][%s]", "data", i.toString(), "listid")
            value = items[i].listid ?: ""
            params[key] = value

            key = String.format("%s[%s][%s]", "data", i.toString(), "columnid")
            value = items[i].colId ?: ""
            params[key] = value

            key = String.format("%s[%s][%s]", "data", i.toString(), "inspected")
            value = items[i].inspected ?: ""
            params[key] = value

            key = String.format("%s[%s][%s]", "data", i.toString(), "backtracking")
            value = items[i].backtracking ?: ""
            params[key] = value

            key = String.format("%s[%s][%s]", "data", i.toString(), "handover")
            value = items[i].handover ?: ""
            params[key] = value

            key = String.format("%s[%s][%s]", "data", i.toString(), "punchlist")
            value = items[i].punchlist ?: ""
            params[key] = value
        }
        val request = VolleyPostRequestHelper(Request.Method.POST, url, params, Response.Listener { response ->
            val apiResponse = GSONUtility.createGsonBuilder().create().fromJson(response.toString(), APIResponse::class.java)
            if (apiResponse.isSuccess) {
                // The same JSON round-trip as in bulkUpdateStatus, here typed as a list of
                // StateroomComment.
                val commentList: List<StateroomComment> = GSONUtility.createGsonBuilder().create().fromJson<ArrayList<StateroomComment>>(Gson().toJson(apiResponse.data), object : TypeToken<ArrayList<StateroomComment?>?>() {}.type)
                responseHandler.onSuccess(requestCode, commentList)
            } else {
                responseHandler.onFailed(requestCode, apiResponse.message ?: "")
            }
        }, errorListener)
        request.retryPolicy = SocketTimeOut.retryPolicyExtended
        return request
    }

    /**
     * Posts only each item's id to Upload/bulkDeleteUpload. A null id is sent as an empty string,
     * and an empty list sends just the token and tag.
     */
    fun bulkDeleteAttachment(requestCode: Int, items: List<InspectionData>, responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*> {
        val url = String.format("%s/%s/%s", APIConstants.DOMAIN, "Upload", "bulkDeleteUpload")
        val app = ApplicationClass.instance
        val params: MutableMap<String, String> = HashMap<String, String>()
        params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = app!!.accessToken!!
        params["tag"] = "1"
        for (i in items.indices) {
            // This key has one index level, not two. For the third item (i = 2) it reads
            // ATTACHMENT_PARAM_ID followed by "[2]".
            val key = String.format("%s[%s]", APIConstants.ATTACHMENT_PARAM_ID, i.toString())
            val value: String = items[i].id ?: ""
            params[key] = value
        }
        val request = VolleyPostRequestHelper(Request.Method.POST, url, params, Response.Listener { response ->
            val apiResponse = GSONUtility.createGsonBuilder().create().fromJson(response.toString(), APIResponse::class.java)
            if (apiResponse.isSuccess) {
                // Unlike the other bulk calls, success passes on the message text, not a list; success
                // throws if the message is null.
                responseHandler.onSuccess(requestCode, apiResponse.message!!)
            } else {
                responseHandler.onFailed(requestCode, apiResponse.message ?: "")
            }
        }, errorListener)
        request.retryPolicy = SocketTimeOut.retryPolicyExtended
        return request
    }
}
