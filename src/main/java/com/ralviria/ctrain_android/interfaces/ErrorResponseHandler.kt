/*
 * Turns Volley error callbacks into one onFailed call on the wrapped handler, tagged with the
 * stored request code so one handler can tell its requests apart. A missing network response maps
 * to the connection-problem message. Statuses 401, 400 and 403 map to fixed constants, and 301,
 * 302 and 303 send the Location header as the message. Any other status falls back to connection
 * problem.
 */
package com.ralviria.ctrain_android.interfaces

import com.android.volley.Response
import com.android.volley.VolleyError
import com.ralviria.ctrain_android.constants.APIConstants

class ErrorResponseHandler : Response.ErrorListener
{
	private var responseHandler: VolleyResponseHandler
	// Stays 0 under the one-argument constructor until setRequestCode changes it.
	private var requestCode: Int = 0

	constructor(responseHandler: VolleyResponseHandler)
	{
		this.responseHandler = responseHandler
	}

	constructor(requestCode: Int, responseHandler: VolleyResponseHandler) : this(responseHandler)
	{
		this.requestCode = requestCode
	}

	fun setRequestCode(requestCode: Int)
	{
		this.requestCode = requestCode
	}

	override fun onErrorResponse(error: VolleyError)
	{
		if (error.networkResponse == null)
		{
			responseHandler.onFailed(requestCode, APIConstants.ERR_CONNECTION_PROBLEM)
			return
		}

		val statusCode = error.networkResponse.statusCode
		when {
			statusCode == 401 -> responseHandler.onFailed(requestCode, APIConstants.ERR_SESSION_EXPIRED)
			statusCode == 400 -> responseHandler.onFailed(requestCode, APIConstants.ERR_EXPIRED_TOKEN)
			statusCode == 403 -> responseHandler.onFailed(requestCode, APIConstants.ERR_FORBIDDEN)

			// For redirects the caller receives the target URL as the failure message instead of a
			// constant.
			301 == statusCode || statusCode == 302 || statusCode == 303 ->
			{
				val redirectURL = error.networkResponse.headers!!["Location"]
				responseHandler.onFailed(requestCode, redirectURL!!)
			}
			else -> responseHandler.onFailed(requestCode, APIConstants.ERR_CONNECTION_PROBLEM)
		}
	}
}
