/*
 * Binds a list of Project or String items to option rows and keeps a snapshot of the starting
 * items so a search can rebuild the visible list. The list passed in is the list displayed, and
 * filter clears and refills it in place, so the caller's list changes too. The inner view holder
 * draws each row and records which row is selected while binding. On a click it moves the
 * selection between Project rows before redrawing them. filter, binding and clicks share
 * lastSelectedPosition to find the row to clear.
 */
package com.ralviria.ctrain_android.controllers.commonViews

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import com.ralviria.ctrain_android.R
import com.ralviria.ctrain_android.bases.BaseViewHolder
import com.ralviria.ctrain_android.customviews.CustomTextViewBold
import com.ralviria.ctrain_android.interfaces.RecyclerViewClickListener
import com.ralviria.ctrain_android.models.Project

import java.util.ArrayList

internal class AdapterOption<T>(private val context: Context, private val itemList: MutableList<T>, private val listener: RecyclerViewClickListener<Any>) : RecyclerView.Adapter<AdapterOption<T>.OptionViewHolder>() {
    /**
     * Snapshot of the items as given at construction. filter always rebuilds itemList from it, so
     * items added to itemList later are dropped on the next search.
     */
    private val itemsCopy: MutableList<T> = ArrayList()
    private var type: Int = 0
    /**
     * Adapter position of the selected Project row, or -1 when none is known.
     */
    private var lastSelectedPosition = -1

    init {

        itemsCopy.addAll(itemList)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.layout_option_item, parent, false)
        return OptionViewHolder(itemView, listener)
    }

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        val `object` = itemList[position]
        holder.setViews(`object` as Any)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    fun filter(text: String) {
        // Empty text restores every snapshot item. Otherwise only matches are kept, in snapshot
        // order. Example: projects Alpha, Beta and Gamma with text "PH" become "ph", and only
        // Alpha is kept.
        itemList.clear()
        if (text.isEmpty()) {
            itemList.addAll(itemsCopy)
        } else {
            val lowerText = text.toLowerCase()

            for (item in itemsCopy) {
                when {
                    // Both the project name and the text are lowercased before the contains check,
                    // so project matching ignores case.
                    item is Project -> if (item.projectName!!.toLowerCase().contains(lowerText)) {
                        itemList.add(item)
                    }
                    else -> if (item is String) {
                        if (item.contains(lowerText)) {
                            itemList.add(item)
                        }
                    }
                }
            }
        }
        // Positions change with the list, so the selected row is looked up again.
        lastSelectedPosition = itemList.indexOfFirst { it is Project && it.isSelected }
        notifyDataSetChanged()
    }

    inner class OptionViewHolder internal constructor(itemView: View, listener: RecyclerViewClickListener<Any>) : BaseViewHolder<Any>(itemView, listener) {

        init {

            itemView.setOnClickListener(this)
        }

        /**
         * Reads the item at the row's current adapter position, so it reflects the list as it
         * stands after any filter.
         */
        override fun getObject(): Any {
            return itemList[adapterPosition] as Any
        }

        /**
         * Projects show their name and selection state, Strings show their text and are never
         * drawn as selected, and any other type gets an empty label.
         */
        override fun setViews(objectItem: Any) {
            var itemText: String? = ""
            var isSelected = false
            when (objectItem) {
                is Project -> {
                    itemText = objectItem.projectName
                    isSelected = objectItem.isSelected
                }
                is String -> itemText = objectItem
                else -> {
                }
            }
            val tvItemName = itemView.findViewById<CustomTextViewBold>(R.id.tvItemName)
            tvItemName.text = itemText
            // Binding a selected row records its position so that a later click can find that row
            // and clear it.
            if (isSelected) {
                lastSelectedPosition = adapterPosition
            }
            itemView.findViewById<RelativeLayout>(R.id.rlItemContainer).setBackgroundResource(if (isSelected) R.color.grey_400_50 else R.color.white)
            val ivSelection = itemView.findViewById<ImageView>(R.id.ivSelection)
            ivSelection.visibility = if (isSelected) View.VISIBLE else View.GONE

        }

        /**
         * Example: rows 0 to 3 with row 1 selected. A click on row 3 marks row 1 unselected and
         * redraws it, flips row 3 to selected, then sets lastSelectedPosition to 3 and redraws row
         * 3.
         */
        override fun onClick(view: View) {
            if (getObject() is Project) {

                // Clear the previously selected project before toggling this one
                if (lastSelectedPosition >= 0 && lastSelectedPosition != adapterPosition) {

                    val previous = itemList[lastSelectedPosition] as Project
                    previous.isSelected = false
                    notifyItemChanged(lastSelectedPosition)
                }

                (getObject() as Project).isSelected = !(getObject() as Project).isSelected
            }

            // This row is notified too, after any previously selected row above.
            lastSelectedPosition = adapterPosition
            notifyItemChanged(adapterPosition)
            // The base handler runs only after the selection has been changed and redraws have
            // been requested.
            super.onClick(view)
        }
    }
}
