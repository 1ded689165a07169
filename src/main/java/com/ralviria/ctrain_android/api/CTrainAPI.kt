/*
 * Builds Volley requests for the ship inspection backend and turns their JSON replies into typed
 * model objects for a VolleyResponseHandler. Each method formats a URL from APIConstants.DOMAIN
 * and a fixed path, and fills a parameter map that starts with the access token from
 * ApplicationClass.instance. It then wraps a listener that parses the reply into APIResponse. When
 * isSuccess is true, the data part is written back to JSON, read again as the model type and
 * passed to onSuccess with the caller's requestCode; otherwise onFailed gets the server message.
 * Network errors go straight to the given errorListener. Each request is returned with a retry
 * policy set and is not added to a queue here, so the caller must send it.
 */
package com.ralviria.ctrain_android.api

import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralviria.ctrain_android.business.ApplicationClass
import com.ralviria.ctrain_android.constants.APIConstants
import com.ralviria.ctrain_android.helpers.VolleyMultiPartRequestHelper
import com.ralviria.ctrain_android.helpers.VolleyPostRequestHelper
import com.ralviria.ctrain_android.interfaces.VolleyResponseHandler
import com.ralviria.ctrain_android.models.APIResponse
import com.ralviria.ctrain_android.models.Attachment
import com.ralviria.ctrain_android.models.Section
import com.ralviria.ctrain_android.models.SectionColumn
import com.ralviria.ctrain_android.models.Stateroom
import com.ralviria.ctrain_android.models.StateroomComment
import com.ralviria.ctrain_android.models.StateroomInspection
import com.ralviria.ctrain_android.models.Status
import com.ralviria.ctrain_android.utilities.GSONUtility
import com.ralviria.ctrain_android.utilities.SocketTimeOut

/**
 * Holds no fields: every method builds a fresh request and reads session values from
 * ApplicationClass.instance only at call time, so it uses whatever token and ship are current
 * then.
 */
object CTrainAPI {
    /**
     * Get the section list of the current ship
     * @param requestCode id for request
     * @param responseHandler the response handler
     * @param errorListener the error handler
     */
    fun getSections(requestCode: Int, responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*> {
        val applicationClass = ApplicationClass.instance
        // Gives DOMAIN/new_building/CTrain/v3/CTrainSsIT/getSections; the other list calls use the
        // same path and differ only in the last segment.
        val url = String.format("%s/%s/%s", APIConstants.DOMAIN,
                "new_building/CTrain/v3/CTrainSsIT",
                "getSections")
        val params: MutableMap<String, String?> = HashMap()
        // ApplicationClass.instance and its accessToken must both be non-null before any call
        // here; the !! operators throw NullPointerException otherwise, before any request exists.
        params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = applicationClass!!.accessToken!!
        params["tag"] = "1"
        // A missing ship id is still sent, as an empty shipcode, rather than leaving the key out.
        params["shipcode"] = applicationClass.shipId?:""
        val request: VolleyPostRequestHelper<*> = VolleyPostRequestHelper<Any?>(Request.Method.POST, url, params,
                Response.Listener { jsonObject ->
                    val response = GSONUtility.createGsonBuilder().create().fromJson(jsonObject.toString(), APIResponse::class.java)
                    // Success is read from the parsed envelope, so a reply that arrives but
                    // carries a failure flag ends in onFailed, not in errorListener.
                    if (response.isSuccess) {
                        // APIResponse is parsed as one class for every endpoint, so its data is
                        // turned back into JSON and parsed again. The anonymous TypeToken keeps
                        // the ArrayList<Section> element type that erasure would drop, so each
                        // item becomes a Section. If data is null, toJson gives "null" and the
                        // list passed on is null.
                        val list = GSONUtility.createGsonBuilder().create().fromJson<ArrayList<Section>>(Gson().toJson(
                                response.data), object : TypeToken<ArrayList<Section>>() {}.type)
                        // The handler receives the list as an untyped value; the caller tells
                        // replies apart only by requestCode.
                        responseHandler.onSuccess(requestCode, list)
                    } else responseHandler.onFailed(requestCode, response.message ?: "")
                }, errorListener
        )
        // The policy has to be in place before the caller queues the request, since Volley reads
        // it when sending and retrying.
        request.retryPolicy = SocketTimeOut.retryPolicy
        return request
    }

    /**
     * Get the columns of a section
     * @param requestCode id for request
     * @param responseHandler the response handler
     * @param errorListener the error handler
     */
    fun getSectionColumns(requestCode: Int, section: String, responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*>{

        val applicationClass = ApplicationClass.instance
        val url = String.format("%s/%s/%s", APIConstants.DOMAIN,
                "new_building/CTrain/v3/CTrainSsIT",
                "getSectionColumns")
        val params: MutableMap<String, String?> = HashMap()
        params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = applicationClass!!.accessToken!!
        params["tag"] = "1"
        // An empty section omits the key entirely, so the body carries only the token and tag; a
        // value such as "A" is sent as section=A.
        if (section.isNotEmpty()) params["section"] = section
        val request: VolleyPostRequestHelper<*> = VolleyPostRequestHelper<Any?>(Request.Method.POST, url, params, Response.Listener { jsonObject ->
            val response = GSONUtility.createGsonBuilder().create().fromJson(jsonObject.toString(), APIResponse::class.java)
            // Same envelope handling as getSections, here yielding SectionColumn items; a null
            // server message reaches onFailed as an empty string.
            if (response!!.isSuccess) {
                val list = GSONUtility.createGsonBuilder().create().fromJson<ArrayList<SectionColumn>>(Gson().toJson(response.data), object : TypeToken<ArrayList<SectionColumn>>() {}.type)
                responseHandler.onSuccess(requestCode, list)
            } else responseHandler.onFailed(requestCode, response.message ?: "")
        }, errorListener)
        request.retryPolicy = SocketTimeOut.retryPolicy
        return request
    }

    /**
     * Get the status list
     * @param requestCode id for request
     * @param responseHandler the response handler
     * @param errorListener the error handler
     */
    fun getStatus(requestCode: Int, responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*>{

        val applicationClass = ApplicationClass.instance
        val url = String.format("%s/%s/%s", APIConstants.DOMAIN,
                "new_building/CTrain/v3/CTrainSsIT",
                "getStatus")
        val params: MutableMap<String, String?> = HashMap()
        params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = applicationClass!!.accessToken!!
        params["tag"] = "1"
        val request: VolleyPostRequestHelper<*> = VolleyPostRequestHelper<Any?>(Request.Method.POST, url, params, Response.Listener { jsonObject ->
            val response = GSONUtility.createGsonBuilder().create().fromJson(jsonObject.toString(), APIResponse::class.java)
            if (response!!.isSuccess) {
                // Status items are built by the same serialize-and-reparse round trip, with the
                // TypeToken fixing the element type.
                val list = GSONUtility.createGsonBuilder().create().fromJson<ArrayList<Status>>(Gson().toJson(response.data), object : TypeToken<ArrayList<Status>>() {}.type)
                responseHandler.onSuccess(requestCode, list)
            } else responseHandler.onFailed(requestCode, response.message ?: "")
        }, errorListener)
        request.retryPolicy = SocketTimeOut.retryPolicy
        return request
    }


    /**
     * Get the stateroom list of a ship
     * @param requestCode id for request
     * @param responseHandler the response handler
     * @param errorListener the error handler
     */
    fun getStateroomList(requestCode: Int, shipCode: String, responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*>{

        val applicationClass = ApplicationClass.instance
        val url = String.format("%s/%s/%s", APIConstants.DOMAIN,
                "new_building/CTrain/v3/CTrainSsIT",
                "getStateRoomLists")
        val params: MutableMap<String, String?> = HashMap()
        params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = applicationClass!!.accessToken!!
        params["tag"] = "1"
        // Unlike getSections, the ship code comes from the caller, not from
        // ApplicationClass.shipId, so any ship can be asked for.
        params["shipcode"] = shipCode
        val request: VolleyPostRequestHelper<*> = VolleyPostRequestHelper<Any?>(Request.Method.POST, url, params, Response.Listener { jsonObject ->
            val response = GSONUtility.createGsonBuilder().create().fromJson(jsonObject.toString(), APIResponse::class.java)
            if (response!!.isSuccess) {
                val list = GSONUtility.createGsonBuilder().create().fromJson<ArrayList<Stateroom>>(Gson().toJson(response.data), object : TypeToken<ArrayList<Stateroom>>() {}.type)
                responseHandler.onSuccess(requestCode, list)
            } else responseHandler.onFailed(requestCode, response.message ?: "")
        }, errorListener)
        request.retryPolicy = SocketTimeOut.retryPolicy
        return request
    }


    /**
     * Get a page of stateroom inspection values
     * @param requestCode id for request
     * @param responseHandler the response handler
     * @param errorListener the error handler
     */
    fun getStateRoomGroupingListValues(requestCode: Int, shipCode: String, section: String, offset: String, responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*>{

        val applicationClass = ApplicationClass.instance
        val url = String.format("%s/%s/%s", APIConstants.DOMAIN,
                "new_building/CTrain/v3/CTrainSsIT",
                "getValues")
        val params: MutableMap<String, String?> = HashMap()
        params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = applicationClass!!.accessToken!!
        params["shipcode"] = shipCode
        params["tag"] = "1"
        // Same rule as getSectionColumns: an empty section leaves the key out rather than sending
        // an empty value.
        if (section.isNotEmpty()) params["section"] = section
        // offset is forwarded exactly as given; this method keeps no paging state, so each page
        // needs its own call.
        params["offset"] = offset
        // Values come in pages of at most 500 rows; offset is the page number, so the caller moves
        // it forward by one to get the next page, e.g. offset "2" for rows 501 to 1000.
        params["limit"] = "500"
        val request: VolleyPostRequestHelper<*> = VolleyPostRequestHelper<Any?>(Request.Method.POST, url, params, Response.Listener { jsonObject ->
            val response = GSONUtility.createGsonBuilder().create().fromJson(jsonObject.toString(), APIResponse::class.java)
            if (response!!.isSuccess) {
                // Each reply delivers only its own page of StateroomInspection rows; nothing here
                // joins pages together.
                val list = GSONUtility.createGsonBuilder().create().fromJson<ArrayList<StateroomInspection>>(Gson().toJson(response.data), object : TypeToken<ArrayList<StateroomInspection>>() {}.type)
                responseHandler.onSuccess(requestCode, list)
            } else responseHandler.onFailed(requestCode, response.message ?: "")
        }, errorListener)
        request.retryPolicy = SocketTimeOut.retryPolicy
        return request
    }



    /**
     * Get the stateroom comments
     * @param requestCode id for request
     * @param responseHandler the response handler
     * @param errorListener the error handler
     */
    fun getComments(requestCode: Int, listId: String, responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*>{

        val applicationClass = ApplicationClass.instance
        val url = String.format("%s/%s/%s", APIConstants.DOMAIN,
                "new_building/CTrain/v3/CTrainSsIT",
                "getComments")
        val params: MutableMap<String, String?> = HashMap()
        params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = applicationClass!!.accessToken!!
        params["tag"] = "1"
        val request: VolleyPostRequestHelper<*> = VolleyPostRequestHelper<Any?>(Request.Method.POST, url, params, Response.Listener { jsonObject ->
            val response = GSONUtility.createGsonBuilder().create().fromJson(jsonObject.toString(), APIResponse::class.java)
            if (response!!.isSuccess) {
                // Comments arrive as a list of StateroomComment objects through the same round
                // trip as the other list calls.
                val list = GSONUtility.createGsonBuilder().create().fromJson<ArrayList<StateroomComment>>(Gson().toJson(response.data), object : TypeToken<ArrayList<StateroomComment>>() {}.type)
                responseHandler.onSuccess(requestCode, list)
            } else responseHandler.onFailed(requestCode, response.message ?: "")
        }, errorListener)
        request.retryPolicy = SocketTimeOut.retryPolicy
        return request
    }


    /**
     * Get the attachments of a stateroom or of a column
     *
     * @param requestCode     id for request
     * @param responseHandler   the response handler
     * @param errorListener the error handler
     */
    fun getAttachments(requestCode: Int, id: String, isStateroom: Boolean, stateroomId: String, responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*> {
        val applicationClass = ApplicationClass.instance
        // Attachment lookups go to the Upload path with ATTACHMENT_API_GET_ATTACHMENT as the last
        // segment, not to the CTrainSsIT path used by the list calls.
        val url = String.format("%s/%s/%s?", APIConstants.DOMAIN,
                "Upload",
                APIConstants.ATTACHMENT_API_GET_ATTACHMENT)
        val params: MutableMap<String, String?> = HashMap()
        params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = applicationClass!!.accessToken!!
        params[APIConstants.ATTACHMENT_PARAM_PARENT_ID] = id
        // isStateroom picks the module: ATTACHMENT_PARAM_MODULE_VALUE for a stateroom's own
        // attachments, ATTACHMENT_PARAM_MODULE_VALUE_COLUMN for a column's, with id sent as the
        // parent in both cases.
        params[APIConstants.ATTACHMENT_PARAM_MODULE] = if(isStateroom) APIConstants.ATTACHMENT_PARAM_MODULE_VALUE else APIConstants.ATTACHMENT_PARAM_MODULE_VALUE_COLUMN
        // stateroom_id is only sent for column lookups; when isStateroom is true, the stateroomId
        // argument has no effect on the request.
        if(!isStateroom) params["stateroom_id"] = stateroomId
        val request: VolleyPostRequestHelper<*> = VolleyPostRequestHelper<Any?>(Request.Method.POST, url, params, Response.Listener { jsonObject ->
            val response = GSONUtility.createGsonBuilder().create().fromJson(jsonObject.toString(), APIResponse::class.java)
            if (response!!.isSuccess) {
                val list = GSONUtility.createGsonBuilder().create().fromJson<ArrayList<Attachment>>(Gson().toJson(response.data), object : TypeToken<ArrayList<Attachment>>() {}.type)
                responseHandler.onSuccess(requestCode, list)
            } else responseHandler.onFailed(requestCode, response.message ?: "")
        }, errorListener)
        request.retryPolicy = SocketTimeOut.retryPolicy
        return request
    }


    /**
     * Upload an image as an attachment
     *
     * @param requestCode     id for request
     * @param responseHandler   the response handler
     * @param errorListener the error handler
     */
    fun uploadAttachments(requestCode: Int, parentId: String, imagePath: String,stateroomId: String, responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*> {
        val applicationClass = ApplicationClass.instance
        // Builds DOMAIN/Upload/Module/attachments as the upload target.
        val url = String.format("%s/%s/%s/%s", APIConstants.DOMAIN,
                "Upload",
                "Module",
                "attachments")
        val params: MutableMap<String, String?> = HashMap()
        params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = applicationClass!!.accessToken!!
        params[APIConstants.ATTACHMENT_PARAM_PARENT_ID] = parentId
        // This value is always replaced, because both branches below set type again.
        params["type"] = "attachments"
        // A stateroom id marks the upload as a comment attachment of a column
        if(stateroomId.isNotEmpty()) {
            params["stateroom_id"] = stateroomId
            params[APIConstants.ATTACHMENT_PARAM_MODULE] = APIConstants.ATTACHMENT_PARAM_MODULE_VALUE_COLUMN
            params["type"] = "comment_attachment"
        } else {
            // With an empty stateroom id the file belongs to the stateroom itself: plain module
            // value, type attachments and no stateroom_id key.
            params[APIConstants.ATTACHMENT_PARAM_MODULE] = APIConstants.ATTACHMENT_PARAM_MODULE_VALUE
            params["type"] = "attachments"
        }
        // The multipart helper carries the file at imagePath together with params; the reply is
        // still parsed here from its string form into APIResponse, as in the other calls.
        val request = VolleyMultiPartRequestHelper(url, imagePath,
        APIResponse::class.java, params, Response.Listener { jsonObject ->
            val response = GSONUtility.createGsonBuilder().create().fromJson(jsonObject.toString(), APIResponse::class.java)
            if (response!!.isSuccess) {
                // Unlike the list calls, data is read as a single Attachment object, so onSuccess
                // receives one Attachment rather than a list.
                val attachment = GSONUtility.createGsonBuilder().create().fromJson(Gson().toJson(response.data), Attachment::class.java)
                responseHandler.onSuccess(requestCode, attachment)
            } else {
                responseHandler.onFailed(requestCode, response.message ?: "")}
        }, errorListener)

        // Uploads use retryPolicyExtended instead of the retryPolicy shared by every other request
        // in this object.
        request.retryPolicy = SocketTimeOut.retryPolicyExtended
        return request
    }

}
