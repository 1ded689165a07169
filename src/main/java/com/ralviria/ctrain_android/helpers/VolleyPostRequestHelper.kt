/*
 * Volley builds the form body from getParams, turns the reply bytes into JSON in
 * parseNetworkResponse, then hands the result to the listener through deliverResponse. A reply
 * that is not valid JSON becomes a ParseError, which goes to the error listener and not to the
 * listener.
 */
package com.ralviria.ctrain_android.helpers

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

import org.json.JSONException
import org.json.JSONObject

import java.nio.charset.Charset

/**
 * A form-encoded request that delivers the answer as a JSONObject. T is the value type of the
 * form fields; a null value leaves its field out.
 */
open class VolleyPostRequestHelper<T>(method: Int, url: String, private val params: Map<String, T>,
                                 private val listener: Response.Listener<JSONObject>,
                                 errorListener: Response.ErrorListener?) : Request<JSONObject>(method, url, errorListener) {

    override fun getParams(): Map<String, String> {
        val fields = HashMap<String, String>()
        for ((key, value) in params) {
            // Values are sent through toString, so any T can be used, and a null is dropped rather
            // than sent as "null".
            if (value != null) fields[key] = value.toString()
        }
        return fields
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
        return try {
            // The charset is taken from the Content-Type header and falls back to UTF-8 when the
            // header names none.
            val json = String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "utf-8")))
            Response.success(JSONObject(json), HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: JSONException) {
            Response.error(ParseError(e))
        }
    }

    override fun deliverResponse(response: JSONObject) {
        listener.onResponse(response)
    }
}
