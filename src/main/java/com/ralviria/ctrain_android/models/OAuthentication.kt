/*
 * Plain holder for tokens, credentials and client settings, with no Gson key annotations or
 * parceling.
 */
package com.ralviria.ctrain_android.models

class OAuthentication {
    var accessToken: String? = null
    var refreshToken: String? = null
    var email: String? = null
    var password: String? = null
    var grantType: String? = null
    var clientId: String? = null
    var clientSecret: String? = null
}
