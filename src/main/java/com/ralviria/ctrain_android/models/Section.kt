/*
 * Realm-stored section row parsed from JSON by Gson and keyed by id. Every value, including
 * isDeleted and colNum, is kept as a nullable string, so callers compare text rather than booleans
 * or numbers.
 */
package com.ralviria.ctrain_android.models

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Section : RealmObject() {

    @PrimaryKey
    @SerializedName("id")
    public var id: String? = null
    @SerializedName("class_name")
    public var className: String? = null
    @SerializedName("icons")
    public var icons: String? = null
    @SerializedName("is_deleted")
    public var isDeleted: String? = null
    @SerializedName("col_num")
    public var colNum: String? = null
    @SerializedName("col_name")
    public var colName: String? = null
    @SerializedName("project_id")
    public var projectId: String? = null


}
