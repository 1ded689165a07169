/*
 * Realm-stored attachment record filled from JSON by Gson and keyed by id, plus two local flags,
 * isDeleted and isSync, that carry no serialized name.
 */
package com.ralviria.ctrain_android.models

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Attachment : RealmObject()
{
	@PrimaryKey
	@SerializedName("id")
	var id: String? = null
	@SerializedName("date_added")
	var dateAdded: String? = null
	@SerializedName("filename")
	var filename: String? = null
	@SerializedName("filename_path")
	var filenamePath: String? = null
	@SerializedName("stateroom_id")
	var stateroomId: String? = null
	@SerializedName("type")
	var type: String? = null
	@SerializedName("uploaded_by")
	var uploadedBy: String? = null
	@SerializedName("parent_id")
	var parentId: String? = null
	var isDeleted: Boolean = false
	var isSync: Boolean = false

	/**
	 * Runs after the false initializer above, since initializers run in declaration order, so
	 * every newly built Attachment starts with isSync true.
	 */
	init
	{
		isSync = true
	}
}
