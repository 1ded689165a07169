package com.ralviria.ctrain_android.models

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * The logged-in user, as the login reply gives it; stored so the dashboard can show it.
 */
open class User : RealmObject() {

    /**
     * As the primary key, id allows one stored User per id.
     */
    @SerializedName("id")
    @PrimaryKey
    var id: String? = null
    /**
     * The server's snake_case names are mapped onto these camelCase fields.
     */
    @SerializedName("first_name")
    var firstName: String? = null
    @SerializedName("last_name")
    var lastName: String? = null
    @SerializedName("email")
    var email: String? = null
}
