/*
 * Realm-stored file record parsed from JSON by Gson, with id as its primary key. Every field is
 * nullable, so a key missing from the JSON leaves its field null.
 */
package com.ralviria.ctrain_android.models

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class BenchmarkFile() : RealmObject()
{
@SerializedName("id") @PrimaryKey var id : Int? = null
@SerializedName("project_id") var projectId : Int? = null
@SerializedName("folder_id") var folderId : Int? = null
@SerializedName("type") var type : String? = null
@SerializedName("uploaded_name") var uploadedName : String? = null
@SerializedName("file_name") var fileName : String? = null
@SerializedName("file_size") var fileSize : String? = null
@SerializedName("folder_name") var folderName : String? = null
@SerializedName("file_count") var fileCount : Int? = null
@SerializedName("activity_log") var activityLog : Int? = null
@SerializedName("created_by") var createdBy : Int? = null
@SerializedName("created_date") var createdDate : String? = null
/**
 * Byte count held as an Int, alongside fileSize, which is kept as a String.
 */
@SerializedName("bytes") var bytes : Int? = null
@SerializedName("parent_id") var parentId : Int? = null
@SerializedName("owner") var owner : String? = null
/**
 * Selection state arrives as an Int rather than a Boolean.
 */
@SerializedName("selected") var selected : Int? = null

}
