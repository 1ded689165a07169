/*
 * Reports a tapped list item's position together with its typed item.
 */
package com.ralviria.ctrain_android.interfaces

interface RecyclerViewClickListener<T>
{
	fun onRecyclerItemClick(position: Int, obj: T)
}
