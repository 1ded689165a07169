/*
 * Shows staterooms as cabin rows in a RecyclerView, with each row filled from local database
 * queries. The constructor snapshots the given list into itemsCopy. filter rebuilds the displayed
 * itemList from that snapshot. onBindViewHolder hands each itemList element to
 * ItemViewHolder.setViews, which reads inspection counts, a remaining count or completion date, a
 * backtracking quantity total and a handover indicator through one shared SyncDBTransaction. Call
 * setItemsCopy whenever the source data changes, because filter reads only the snapshot. For
 * cabins without a completion date, selectedSectionId must be set before binding.
 */
package com.ralviria.ctrain_android.controllers.cabinList

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.ralviria.ctrain_android.R
import com.ralviria.ctrain_android.bases.BaseViewHolder
import com.ralviria.ctrain_android.customviews.CustomTextView
import com.ralviria.ctrain_android.customviews.CustomTextViewBold
import com.ralviria.ctrain_android.dao.SyncDBTransaction
import com.ralviria.ctrain_android.interfaces.RecyclerViewClickListener
import com.ralviria.ctrain_android.models.SectionColumn
import com.ralviria.ctrain_android.models.Stateroom
import com.ralviria.ctrain_android.models.StateroomComment
import com.ralviria.ctrain_android.models.StateroomInspection

import io.realm.RealmObject

/**
 * Although the adapter is generic, filter and setViews cast every item to Stateroom, so any other
 * T fails with a ClassCastException.
 */
class AdapterCabin<T>(context: Context, itemList: MutableList<T>, selectedSectionId: String?, private val listener: RecyclerViewClickListener<Any>) : RecyclerView.Adapter<AdapterCabin<T>.ItemViewHolder>() {
    private val context: Context
    /**
     * This is the caller's list itself, not a copy, so filter clears and refills it in place and
     * the caller sees those changes.
     */
    private val itemList: MutableList<T>
    private var type: Int = 0
    private var selectedSectionId: String? = null
    private var syncDBTransaction: SyncDBTransaction<RealmObject>
    /**
     * Holds the unfiltered snapshot that filter rebuilds itemList from; it is separate from
     * itemList so that filtering never loses items.
     */
    private val itemsCopy: MutableList<T>

    init {
        this.context = context
        this.itemList = itemList
        this.selectedSectionId = selectedSectionId
        this.syncDBTransaction = SyncDBTransaction(this.context)
        this.itemsCopy = ArrayList()
        itemsCopy.addAll(itemList)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterCabin<T>.ItemViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_cabin_item, parent, false)
        return ItemViewHolder(itemView, listener)
    }

    override fun onBindViewHolder(holder: AdapterCabin<T>.ItemViewHolder, position: Int) {
        val objectItem = itemList[position]
        holder.setViews(objectItem as Any)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * Replaces only the filter source; itemList and the displayed rows stay as they are until the
     * next filter call.
     */
    fun setItemsCopy(copyList: List<T>) {
        itemsCopy.clear()
        itemsCopy.addAll(copyList)
    }

    /**
     * Does not notify the adapter, so only rows bound after this call use the new section.
     */
    fun setSelectedSection(id: String) {
        selectedSectionId = id
    }

    /**
     * An empty query restores every snapshot item. Otherwise matching is a case-insensitive
     * substring test on the stateroom name, and items with a null name are dropped. For example,
     * "a1" keeps "A12" and drops "B21".
     */
    fun filter(text: String) {
        itemList.clear()
        if (text.length == 0) {
            itemList.addAll(itemsCopy)
        } else {
            val textQuery = text.toLowerCase()
            for (item in itemsCopy) {
                val stateroom = item as Stateroom
                if (stateroom.stateroom != null) {
                    if (stateroom.stateroom!!.toLowerCase().contains(textQuery)) {
                        itemList.add(item)
                    }
                }
            }
        }

        notifyDataSetChanged()
    }

    inner class ItemViewHolder(itemView: View, listener: RecyclerViewClickListener<Any>) : BaseViewHolder<Any>(itemView, listener) {
        init {
            itemView.setOnClickListener(this)
        }

        override fun getObject(): Any {
            return itemList[adapterPosition] as Any
        }

        override fun setViews(objectItem: Any) {
            val stateroom = objectItem as Stateroom
            val tvCabin = itemView.findViewById<CustomTextViewBold>(R.id.tvCabin)
            tvCabin.text = stateroom.stateroom

            val tvTrainDate = itemView.findViewById<CustomTextView>(R.id.tvDateCompleted)
            tvTrainDate.text = stateroom.trainDate

            val tvInspected = itemView.findViewById<CustomTextView>(R.id.tvInspected)
            // The three counts below use the same query and differ only in the statusTxt value
            // matched for this stateroom's inspections.
            tvInspected.text = syncDBTransaction.getRoomValues(StateroomInspection::class.java, "listid", stateroom.id!!, "statusTxt", "X", false)?.size.toString()

            val tvMissing = itemView.findViewById<CustomTextView>(R.id.tvMissing)
            tvMissing.text = syncDBTransaction.getRoomValues(StateroomInspection::class.java, "listid", stateroom.id!!, "statusTxt", "M", false)?.size.toString()

            val tvFixing = itemView.findViewById<CustomTextView>(R.id.tvFixing)
            tvFixing.text = syncDBTransaction.getRoomValues(StateroomInspection::class.java, "listid", stateroom.id!!, "statusTxt", "F", false)?.size.toString()

            val tvTotalRemaining = itemView.findViewById<CustomTextView>(R.id.tvTotalRemaining)
            // A completed cabin shows its completion date in the remaining field; only an
            // incomplete cabin gets the computed remaining count.
            if(stateroom.cabinCompleted.isNullOrEmpty()) {
                computeItemsRemaining(stateroom.id!!)
            } else {
                tvTotalRemaining.text = String.format("%s: %s", context.getString(R.string.cabin_completed_date), stateroom.cabinCompleted)
            }

            // Both calls below run on every bind and set their views explicitly, so a recycled row
            // never keeps values from its previous stateroom.
            getBacktrackingItems(stateroom)
            setHandOverIndicator(stateroom.id!!)
        }

        private fun getBacktrackingItems(stateroom: Stateroom) {
            // Sums qty across this stateroom's backtracking inspections. A null qty is skipped,
            // and a non-numeric qty is logged and skipped. For example, "2", "abc" and "3" give 5.
            val backtrackingList = syncDBTransaction.getRoomValuesBacktracking(StateroomInspection::class.java, "listid", stateroom.id!!) as List<StateroomInspection>? ?: arrayListOf()
            var qtyCount = 0
            for(item: StateroomInspection in backtrackingList) {
                if(item.qty != null) {
                    try {
                        qtyCount += item.qty?.toInt() ?: 0
                    } catch (e: NumberFormatException) {
                        Log.e("Error", "Not a number")
                    }
                }
            }

            val tvBacktrackingCount = itemView.findViewById<CustomTextView>(R.id.tvBacktrackingCount)
            tvBacktrackingCount.text = qtyCount.toString()
        }

        private fun computeItemsRemaining(cabinId: String) {
            // The remaining count is the number of section columns minus the number of inspections
            // returned. For example, 12 columns and 5 inspections show 5 subtracted from 12, which
            // is 7. The result goes negative if more inspections than columns are returned.
            val inspectedItems = syncDBTransaction.getRoomValues(StateroomInspection::class.java, "listid", cabinId, "sectionId", "", false) ?: arrayListOf()
            // selectedSectionId!! throws if no section has been set, which is the precondition for
            // binding incomplete cabins.
            val sectionColumnList = syncDBTransaction.getSectionColumnList(SectionColumn::class.java, "sectionId", selectedSectionId!!) ?: arrayListOf()
            val remainingCount = sectionColumnList.size - inspectedItems.size

            val tvTotalRemaining = itemView.findViewById<CustomTextView>(R.id.tvTotalRemaining)
            tvTotalRemaining.text = String.format("%s %s", context.getString(R.string.dashboard_total_remaining), remainingCount.toString())
        }

        private fun setHandOverIndicator(cabinId: String) {
            // The handover drawable appears only when a comment exists and its handover equals
            // "1". A missing comment or any other value gets the default drawable.
            val stateroomComment = syncDBTransaction.getDynamicRealmObject(StateroomComment::class.java, "listid", cabinId) as StateroomComment?
            if (stateroomComment != null) {
                var imageResource: Int
                if (stateroomComment.handover == "1") {
                    imageResource = R.drawable.bg_circle_cabin_handover_indicator
                } else {
                    imageResource = R.drawable.bg_circle_cabin_indicator
                }
                itemView.findViewById<ImageView>(R.id.ivCurrent)
                        .setImageResource(imageResource)
            } else {
                itemView.findViewById<ImageView>(R.id.ivCurrent)
                        .setImageResource(R.drawable.bg_circle_cabin_indicator)
            }
        }
    }
}
