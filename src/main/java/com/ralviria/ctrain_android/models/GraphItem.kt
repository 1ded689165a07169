/*
 * Holds one chart entry's label and nullable float counts, and makes it Parcelable so it can be
 * passed between Android components. writeToParcel and the Parcel constructor must handle the
 * fields in the same order, and CREATOR rebuilds each instance through that constructor.
 */
package com.ralviria.ctrain_android.models

import android.os.Parcel
import android.os.Parcelable

open class GraphItem() : Parcelable
{
	var value: String? = null
	var completed: Float? = null
	var notCompleted: Float? = null
	var count: Float? = null
	var inspectedCount: Float? = null
	var itemMissingCount: Float? = null
	var fixingNeededCount: Float? = null
	var remainingCount: Float? = null

	// Read order must match writeToParcel exactly, as count, value, completed, inspectedCount,
	// itemMissingCount, fixingNeededCount, notCompleted and then remainingCount.
	constructor(parcel: Parcel) : this() {
		// writeValue records a null marker for null fields, so readValue returns null and the safe
		// cast keeps the field null.
		count = parcel.readValue(Float::class.java.classLoader) as? Float
		value = parcel.readString()
		completed = parcel.readValue(Float::class.java.classLoader) as? Float
		inspectedCount = parcel.readValue(Float::class.java.classLoader) as? Float
		itemMissingCount = parcel.readValue(Float::class.java.classLoader) as? Float
		fixingNeededCount = parcel.readValue(Float::class.java.classLoader) as? Float
		notCompleted = parcel.readValue(Float::class.java.classLoader) as? Float
		remainingCount = parcel.readValue(Float::class.java.classLoader) as? Float
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeValue(count)
		parcel.writeString(value)
		parcel.writeValue(completed)
		parcel.writeValue(inspectedCount)
		parcel.writeValue(itemMissingCount)
		parcel.writeValue(fixingNeededCount)
		parcel.writeValue(notCompleted)
		parcel.writeValue(remainingCount)
	}

	// Returns 0 because the parcel carries no file descriptors.
	override fun describeContents(): Int {
		return 0
	}

	// Naming the companion object CREATOR exposes it as the static CREATOR field that the
	// Parcelable framework reads.
	companion object CREATOR : Parcelable.Creator<GraphItem> {
		override fun createFromParcel(parcel: Parcel): GraphItem {
			return GraphItem(parcel)
		}

		override fun newArray(size: Int): Array<GraphItem?> {
			return arrayOfNulls(size)
		}
	}
}
