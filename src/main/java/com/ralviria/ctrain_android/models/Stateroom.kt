/*
 * Realm-persisted stateroom record that Gson fills from JSON through the @SerializedName keys.
 * Every field, including the attachment count and the train date, is a nullable String.
 */
package com.ralviria.ctrain_android.models

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Stateroom : RealmObject() {

    /**
     * Realm primary key, so each stored Stateroom row needs a unique id value.
     */
    @SerializedName("id")
    @PrimaryKey
    var id: String? = null

    @SerializedName("cabin_completed")
    var cabinCompleted: String? = null

    @SerializedName("total_attachment")
    var totalAttachment: String? = null

    @SerializedName("ship")
    var ship: String? = null

    @SerializedName("stateroom")
    var stateroom: String? = null

    @SerializedName("train_date")
    var trainDate: String? = null

    @SerializedName("project_id")
    var projectId: String? = null

    @SerializedName("section_id")
    var sectionId: String? = null

}
