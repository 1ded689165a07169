/*
 * Realm-persisted inspection row tied to a stateroom, section and column, mapped from JSON by Gson
 * through the @SerializedName keys. Every field except isSync is a nullable String, including
 * order, qty and the dates. toJSON builds a smaller outgoing object holding only five of these
 * fields under different key names.
 */
package com.ralviria.ctrain_android.models

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import org.json.JSONException
import org.json.JSONObject

open class StateroomInspection : RealmObject() {

    @SerializedName("id")
    @PrimaryKey
    var id: String? = null

    @SerializedName("col_id")
    var colId: String? = null

    @SerializedName("section_id")
    var sectionId: String? = null

    @SerializedName("comments")
    var comments: String? = null

    @SerializedName("listid")
    var listid: String? = null

    @SerializedName("order")
    var order: String? = null

    @SerializedName("status_id")
    var statusId: String? = null

    @SerializedName("status_txt")
    var statusTxt: String? = null

    @SerializedName("tag")
    var tag: String? = null

    @SerializedName("col_name")
    var colName: String? = null

    @SerializedName("shipcode")
    var shipcode: String? = null

    @SerializedName("stateroom")
    var stateroom: String? = null

    @SerializedName("section_name")
    var sectionName: String? = null

    @SerializedName("qty")
    var qty: String? = null

    @SerializedName("has_qty")
    var hasQty: String? = null

    @SerializedName("project_id")
    var projectId: String? = null

    @SerializedName("is_done")
    var isDone: String? = null

    @SerializedName("created_date")
    var createdDate: String? = null

    @SerializedName("modified_date")
    var modifiedDate: String? = null

    /**
     * This field is not serialized under a custom name, and the init block below sets it to true
     * on each construction.
     */
    var isSync: Boolean = false

    init {
        isSync = true
    }

    /**
     * Keys are renamed on output, so statusTxt becomes status and colId becomes columnid. org.json
     * drops a key whose value is null, so null fields are simply missing from the result.
     */
    fun toJSON(): JSONObject {
        val json = JSONObject()
        try {
            json.put("status",statusTxt)
            json.put("listid", listid)
            json.put("sectionid", sectionId)
            json.put("columnid", colId)
            json.put("comments", comments)

        }catch (e: JSONException){
            // With constant keys and String values this branch should not be reached. Whatever was
            // already put is still returned.
            e.printStackTrace()
        }
        return json
    }

}
