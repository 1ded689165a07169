package com.ralviria.ctrain_android.api

import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.Gson
import com.ralviria.ctrain_android.constants.APIConstants
import com.ralviria.ctrain_android.helpers.VolleyPostRequestHelper
import com.ralviria.ctrain_android.interfaces.ErrorResponseHandler
import com.ralviria.ctrain_android.interfaces.VolleyResponseHandler
import com.ralviria.ctrain_android.models.APIResponse
import com.ralviria.ctrain_android.models.Login
import com.ralviria.ctrain_android.models.OAuthentication
import com.ralviria.ctrain_android.utilities.GSONUtility
import com.ralviria.ctrain_android.utilities.SocketTimeOut

/**
 * Sign-in and token refresh. Both answer a Login; the caller queues the request.
 */
object UserAPI {

    /**
     * Posts the email, password and sign-in secret; the reply's data is the Login with its user.
     */
    fun login(requestCode: Int, authentication: OAuthentication, responseHandler: VolleyResponseHandler): Request<*> {
        // The URL parts are joined with single slashes, so none of these constants may start or
        // end with one.
        val url = String.format("%s/%s/%s", APIConstants.DOMAIN, APIConstants.LOGIN_API_AUTH, APIConstants.LOGIN_API_LOGIN)
        val params: MutableMap<String, String?> = HashMap()
        params[APIConstants.LOGIN_PARAM_EMAIL] = authentication.email
        params[APIConstants.LOGIN_PARAM_PASSWORD] = authentication.password
        params[APIConstants.LOGIN_PARAM_CLIENT_SECRET] = authentication.clientSecret
        // Login sends its network errors to ErrorResponseHandler, which has the same request code
        // and handler. refreshToken takes the caller's listener instead.
        return createRequest(requestCode, url, params, responseHandler, ErrorResponseHandler(requestCode, responseHandler))
    }

    /**
     * Posts both tokens with the refresh secret; the reply's data is a Login with the new access
     * token. A null token leaves its field out.
     */
    fun refreshToken(requestCode: Int, authentication: OAuthentication, responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*> {
        val url = String.format("%s/%s/%s", APIConstants.DOMAIN, APIConstants.LOGIN_API_AUTH, APIConstants.LOGIN_API_REFRESH_TOKEN)
        val params: MutableMap<String, String?> = HashMap()
        params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = authentication.accessToken
        params[APIConstants.LOGIN_PARAM_REFRESH_TOKEN] = authentication.refreshToken
        params[APIConstants.LOGIN_PARAM_CLIENT_SECRET] = authentication.clientSecret
        return createRequest(requestCode, url, params, responseHandler, errorListener)
    }

    /**
     * Both calls read the answer as an APIResponse envelope. On success its data becomes a Login.
     * On failure the handler gets the server message, or ERR_WRONG_USERNAME_PASSWORD if there is
     * none.
     */
    private fun createRequest(requestCode: Int, url: String, params: Map<String, String?>, responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*> {
        val request = VolleyPostRequestHelper(Request.Method.POST, url, params, Response.Listener { response ->
            val apiResponse = GSONUtility.createGsonBuilder().create().fromJson(response.toString(), APIResponse::class.java)
            if (apiResponse.isSuccess) {
                // The untyped data is written back to JSON and read again as a Login.
                val login = GSONUtility.createGsonBuilder().create().fromJson(Gson().toJson(apiResponse.data), Login::class.java)
                responseHandler.onSuccess(requestCode, login)
            } else {
                // A refused refresh with no message is also reported as a wrong username or
                // password.
                responseHandler.onFailed(requestCode, apiResponse.message ?: APIConstants.ERR_WRONG_USERNAME_PASSWORD)
            }
        }, errorListener)
        // Each request gets a fresh 30-second policy with no retries.
        request.retryPolicy = SocketTimeOut.retryPolicy
        return request
    }
}
