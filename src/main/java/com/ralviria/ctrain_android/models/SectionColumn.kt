/*
 * Realm-stored column of a section, keyed by id and linked to its project and section by the
 * projectId and sectionId strings, parsed by Gson.
 */
package com.ralviria.ctrain_android.models

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class SectionColumn : RealmObject() {

    @SerializedName("id")
    @PrimaryKey
    public var id: String? = null

    @SerializedName("project_id")
    public var projectId: String? = null

    @SerializedName("section_id")
    public var sectionId: String? = null

    @SerializedName("column_name")
    public var columnName: String? = null

    @SerializedName("order")
    public var order: String? = null

    public var isSync : Boolean = false



    /**
     * Overrides the false initializer, so each newly constructed instance starts with isSync true.
     */
    init {
        isSync = true
    }

}
