/*
 * Realm-stored project row that Gson also parses; the JSON "id" value lands in shipCode, which is
 * the primary key.
 */
package com.ralviria.ctrain_android.models

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Project : RealmObject() {

    @SerializedName("id")
    @PrimaryKey
    public var shipCode: String? = null
    @SerializedName("project_name")
    public var projectName: String? = null
    @SerializedName("data_count")
    public var dataCount: String? = null
    @SerializedName("project_type")
    public var projectType: String? = null
    /**
     * Has no SerializedName and defaults to false.
     */
    public var isSelected: Boolean = false
}
