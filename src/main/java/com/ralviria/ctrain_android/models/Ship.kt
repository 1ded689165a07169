/*
 * Realm-stored ship row keyed by shipid and filled from JSON by Gson.
 */
package com.ralviria.ctrain_android.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Ship : RealmObject() {
    @Expose
    @SerializedName("id")
    @PrimaryKey
    var shipid: String? = null
    @Expose
    @SerializedName("shipname")
    var shipname: String? = null
    @Expose
    @SerializedName("shipcode")
    var shipcode: String? = null
    @Expose
    @SerializedName("shipbrand")
    var shipbrand: String? = null
    /**
     * Lacks Expose, so a Gson instance that excludes unexposed fields neither reads nor writes it.
     */
    var isSelected: Boolean = false
}
