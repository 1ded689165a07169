package com.ralviria.ctrain_android.interfaces

/**
 * Every outcome is keyed by the requestCode the caller gave, so one handler can serve several
 * requests.
 */
interface VolleyResponseHandler
{
	/*
	 * pass the response through here
	 */
	fun onSuccess(requestCode: Int, obj: Any)

	/*
	 * on failure
	 */
	fun onFailed(requestCode: Int, message: String)
}
