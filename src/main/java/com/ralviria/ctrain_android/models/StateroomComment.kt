/*
 * Realm-persisted comment record that Gson maps from JSON through the @SerializedName keys. Every
 * field is a nullable String except the local isSync flag.
 */
package com.ralviria.ctrain_android.models

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class StateroomComment : RealmObject() {

    @SerializedName("backtracking")
    var backtracking: String? = null

    @SerializedName("cabin_completed")
    var cabinCompleted: String? = null

    @SerializedName("col_id")
    var colId: String? = null

    @SerializedName("comments")
    var comments: String? = null

    @SerializedName("created_by")
    var createdBy: String? = null

    @SerializedName("created_date")
    var createdDate: String? = null

    @SerializedName("handover")
    var handover: String? = null

    /**
     * Realm primary key, so each stored StateroomComment needs a unique id value.
     */
    @SerializedName("id")
    @PrimaryKey
    var id: String? = null

    @SerializedName("inspected")
    var inspected: String? = null

    @SerializedName("listid")
    var listid: String? = null

    @SerializedName("modified_by")
    var modifiedBy: String? = null

    @SerializedName("modified_date")
    var modifiedDate: String? = null

    @SerializedName("project_id")
    var projectId: String? = null

    @SerializedName("punchlist")
    var punchlist: String? = null

    @SerializedName("section_id")
    var sectionId: String? = null

    @SerializedName("tag")
    var tag: String? = null

    var isSync: Boolean = false

    /**
     * Runs on every construction, so a new or deserialized object starts with isSync true unless
     * the source JSON sets it.
     */
    init {
        isSync = true
    }
}
