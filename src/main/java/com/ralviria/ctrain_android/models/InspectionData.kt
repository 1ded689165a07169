/*
 * Holds one inspection record as nullable strings, filled from JSON by Gson through the
 * SerializedName keys and passed between Android components as a Parcelable. The secondary
 * constructor and writeToParcel form a pair: writeToParcel flattens the fields into a Parcel, and
 * CREATOR rebuilds an instance by reading them back through that constructor. The class is open,
 * so subclasses inherit this parcel layout.
 */
package com.ralviria.ctrain_android.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

open class InspectionData() : Parcelable {
    @SerializedName("id")
    var id: String? = null
    @SerializedName("listid")
    var listid: String? = null
    @SerializedName("section_id")
    var sectionId: String? = null
    @SerializedName("section_name")
    var sectionName: String? = null
    @SerializedName("col_id")
    var colId: String? = null
    @SerializedName("col_name")
    var colName: String? = null
    @SerializedName("status_id")
    var statusId: String? = null
    @SerializedName("status_txt")
    var statusTxt: String? = null
    @SerializedName("tag")
    var tag: String? = null
    /**
     * Without SerializedName, Gson matches this property and the ones below by their Kotlin names,
     * unless the Gson instance sets a naming policy.
     */
    var comments: String? = null
    @SerializedName("created_date")
    var createdDate: String? = null
    @SerializedName("modified_date")
    var modifiedDate: String? = null
    var inspected: String? = null
    var handover: String? = null
    var punchlist: String? = null
    var backtracking: String? = null
    var isDone: String? = null
    var qty: String? = null

    /**
     * Reads fields in exactly the order writeToParcel writes them, with comments placed after
     * modifiedDate rather than in declaration order. Parcel strings are positional, so changing
     * one side alone shifts every later value.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        listid = parcel.readString()
        sectionId = parcel.readString()
        sectionName = parcel.readString()
        colId = parcel.readString()
        colName = parcel.readString()
        statusId = parcel.readString()
        statusTxt = parcel.readString()
        tag = parcel.readString()
        createdDate = parcel.readString()
        modifiedDate = parcel.readString()
        comments = parcel.readString()
        inspected = parcel.readString()
        handover = parcel.readString()
        punchlist = parcel.readString()
        backtracking = parcel.readString()
        isDone = parcel.readString()
        qty = parcel.readString()
    }

    /**
     * Null properties are written as null strings, which readString returns as null again.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(listid)
        parcel.writeString(sectionId)
        parcel.writeString(sectionName)
        parcel.writeString(colId)
        parcel.writeString(colName)
        parcel.writeString(statusId)
        parcel.writeString(statusTxt)
        parcel.writeString(tag)
        parcel.writeString(createdDate)
        parcel.writeString(modifiedDate)
        parcel.writeString(comments)
        parcel.writeString(inspected)
        parcel.writeString(handover)
        parcel.writeString(punchlist)
        parcel.writeString(backtracking)
        parcel.writeString(isDone)
        parcel.writeString(qty)
    }

    /**
     * Zero means no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Android's Parcel machinery finds it; newArray returns an array of nulls of
     * the requested size.
     */
    companion object CREATOR : Parcelable.Creator<InspectionData> {
        override fun createFromParcel(parcel: Parcel): InspectionData {
            return InspectionData(parcel)
        }

        override fun newArray(size: Int): Array<InspectionData?> {
            return arrayOfNulls(size)
        }
    }
}
