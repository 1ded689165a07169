/*
 * Gson target for a sign-in response, mapping the access and refresh tokens and the user object.
 */
package com.ralviria.ctrain_android.models

import com.google.gson.annotations.SerializedName

class Login {

    @SerializedName("access_token")
    var accessToken: String? = null

    @SerializedName("refresh_token")
    var refreshToken: String? = null

    @SerializedName("user")
    var user: User? = null

}
