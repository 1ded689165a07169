/*
 * Generic Gson envelope for API replies: success flag, typed payload and message.
 */
package com.ralviria.ctrain_android.models

import com.google.gson.annotations.SerializedName

class APIResponse<T>
{
	@SerializedName("success")
	var isSuccess = false
	@SerializedName("data")
	var data: T? = null
	@SerializedName("message")
	var message: String? = null
}
