package com.ralviria.ctrain_android.models

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * One inspection status the server knows, as getStatus lists them.
 */
open class Status : RealmObject() {

    /**
     * As the primary key, id allows at most one stored Status per id.
     */
    @SerializedName("id")
    @PrimaryKey
    var id: String? = null
    @SerializedName("status")
    var status: String? = null
}
