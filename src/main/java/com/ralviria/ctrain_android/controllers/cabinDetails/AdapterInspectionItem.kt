/*
 * Shows a searchable list of stateroom inspection items and lets the user set each item's status
 * (X, M or F), toggle its done flag, or ask to add remarks. The adapter keeps two lists of the
 * same item objects: the displayed list, which filter() rebuilds, and a master copy that filter()
 * searches. ItemViewHolder renders one item's status as colours, and writes each tap straight into
 * that item. After any tap it rebinds the row, so the new status shows at once. Items must be
 * StateroomInspection objects, because binding, filtering and clicks all cast them.
 */
package com.ralviria.ctrain_android.controllers.cabinDetails

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ralviria.ctrain_android.R
import com.ralviria.ctrain_android.bases.BaseViewHolder
import com.ralviria.ctrain_android.dao.SyncDBTransaction
import com.ralviria.ctrain_android.interfaces.RecyclerViewClickListener
import com.ralviria.ctrain_android.models.StateroomInspection

import io.realm.RealmObject
import kotlinx.android.synthetic.main.layout_cabin_inspection_item.view.*

class AdapterInspectionItem<T>(private val context: Context, private val itemList: MutableList<T>,
                               private val listener: RecyclerViewClickListener<Any>)
    : RecyclerView.Adapter<AdapterInspectionItem<T>.ItemViewHolder>() {

    // Master list that filter() searches; it holds the same object references as itemList, so
    // status changes made on filtered rows also stay after the filter is cleared.
    private val itemsCopy = mutableListOf<T>()
    private var type: Int = 0
    private var syncDBTransaction: SyncDBTransaction<RealmObject> = SyncDBTransaction(context)

    // The starting list becomes the master copy, so an empty filter at first restores exactly the
    // items the adapter was built with.
    init {
        itemsCopy.addAll(itemList)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_cabin_inspection_item, parent, false)
        return ItemViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // Throws if the list holds a null element.
        holder.setViews(itemList[position]!!)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    // Replaces only the master copy; the displayed list does not change and no refresh is sent
    // until the next filter() call.
    fun setItemsCopy(copyList: List<T>) {
        itemsCopy.clear()
        itemsCopy.addAll(copyList)
    }

    // Rebuilds the displayed list in place from the master copy, so the list passed to the
    // constructor is changed too.
    fun filter(text: String) {
        itemList.clear()
        // An empty query restores every item in master order.
        if (text.isEmpty()) {
            itemList.addAll(itemsCopy)
        } else {
            // The match ignores case and looks for the query anywhere in the text. For example,
            // "sof" matches a colName of "Sofa".
            val lowerText = text.toLowerCase()
            // The else-if chain adds each item at most once, even when several of its fields
            // match. Null fields are skipped, and the checks go in order: colName, statusTxt,
            // comments, stateroom.
            for (item in itemsCopy) {
                val inspectionItem = item as StateroomInspection
                if (inspectionItem.colName != null && inspectionItem.colName!!.toLowerCase().contains(lowerText)) {
                    itemList.add(item)
                } else if (inspectionItem.statusTxt != null && inspectionItem.statusTxt!!.toLowerCase().contains(lowerText)) {
                    itemList.add(item)
                } else if (inspectionItem.comments != null && inspectionItem.comments!!.toLowerCase().contains(lowerText)) {
                    itemList.add(item)
                } else if (inspectionItem.stateroom != null && inspectionItem.stateroom!!.toLowerCase().contains(lowerText)) {
                    itemList.add(item)
                }
            }
        }
        // A full refresh is sent because the list can shrink, grow or change order.
        notifyDataSetChanged()
    }

    inner class ItemViewHolder(itemView: View, listener: RecyclerViewClickListener<Any>) : BaseViewHolder<Any>(itemView, listener) {

        init {
            // Every tappable part of the row goes to this holder's onClick, which tells them apart
            // by view id.
            itemView.setOnClickListener(this)
            itemView.tvInspected.setOnClickListener(this)
            itemView.tvMissing.setOnClickListener(this)
            itemView.tvFixing.setOnClickListener(this)
            itemView.ivAddRemarks.setOnClickListener(this)
            itemView.viewStatus.setOnClickListener(this)
        }

        override fun setViews(objectItem: Any) {
            val inspectionItem = objectItem as StateroomInspection
            itemView.tvInspection.text = inspectionItem.colName
            itemView.tvRemarks.text = inspectionItem.comments
            // The count badge stays at 0 for X items or when qty is null.
            var quantity = 0
            if (inspectionItem.statusTxt != "X" && inspectionItem.qty != null) {
                // qty is text, so a value that can't be read as a number (such as "abc") gives 0
                // and hides the badge, while "3" shows "3".
                quantity = try {
                    inspectionItem.qty?.toInt() ?: 0
                } catch (ex: NumberFormatException) {
                    Log.e("Error", "Not a number")
                    0
                }
            }
            itemView.tvCount.visibility = if (quantity > 0) View.VISIBLE else View.GONE
            itemView.tvCount.text = quantity.toString()
            // The button for the current status gets a filled background and white text, and the
            // other two stay outlined. The side image shows good for X; for F and M it shows good
            // only when isDone is not "0". Any other or null status gets the default look.
            when (inspectionItem.statusTxt?.toUpperCase()) {
                "F" -> {
                    itemView.tvInspected.setBackgroundResource(R.drawable.bg_round_rect_outline_green)
                    itemView.tvMissing.setBackgroundResource(R.drawable.bg_round_rect_outline_red)
                    itemView.tvFixing.setBackgroundResource(R.drawable.bg_round_rect_fair)
                    itemView.tvInspected.setTextColor(ContextCompat.getColor(context, R.color.green_inspected))
                    itemView.tvMissing.setTextColor(ContextCompat.getColor(context, R.color.red_fixing))
                    itemView.tvFixing.setTextColor(ContextCompat.getColor(context, R.color.white))
                    if (inspectionItem.isDone == "0") {
                        itemView.viewStatus.setImageResource(R.drawable.bg_round_rect_left_fair)
                    } else {
                        itemView.viewStatus.setImageResource(R.drawable.bg_round_rect_left_good)
                    }
                }
                "M" -> {
                    itemView.tvInspected.setBackgroundResource(R.drawable.bg_round_rect_outline_green)
                    itemView.tvMissing.setBackgroundResource(R.drawable.bg_round_rect_poor)
                    itemView.tvFixing.setBackgroundResource(R.drawable.bg_round_rect_outline_yellow)
                    itemView.tvInspected.setTextColor(ContextCompat.getColor(context, R.color.green_inspected))
                    itemView.tvMissing.setTextColor(ContextCompat.getColor(context, R.color.white))
                    itemView.tvFixing.setTextColor(ContextCompat.getColor(context, R.color.yellow_missing))
                    if (inspectionItem.isDone == "0") {
                        itemView.viewStatus.setImageResource(R.drawable.bg_round_rect_left_poor)
                    } else {
                        itemView.viewStatus.setImageResource(R.drawable.bg_round_rect_left_good)
                    }
                }
                "X" -> {
                    itemView.viewStatus.setImageResource(R.drawable.bg_round_rect_left_good)
                    itemView.tvInspected.setBackgroundResource(R.drawable.bg_round_rect_good)
                    itemView.tvMissing.setBackgroundResource(R.drawable.bg_round_rect_outline_red)
                    itemView.tvFixing.setBackgroundResource(R.drawable.bg_round_rect_outline_yellow)
                    itemView.tvInspected.setTextColor(ContextCompat.getColor(context, R.color.white))
                    itemView.tvMissing.setTextColor(ContextCompat.getColor(context, R.color.red_fixing))
                    itemView.tvFixing.setTextColor(ContextCompat.getColor(context, R.color.yellow_missing))
                }
                else -> {
                    itemView.viewStatus.setImageResource(R.drawable.bg_round_rect_left_default)
                    itemView.tvInspected.setBackgroundResource(R.drawable.bg_round_rect_outline_green)
                    itemView.tvMissing.setBackgroundResource(R.drawable.bg_round_rect_outline_red)
                    itemView.tvFixing.setBackgroundResource(R.drawable.bg_round_rect_outline_yellow)
                    itemView.tvInspected.setTextColor(ContextCompat.getColor(context, R.color.green_inspected))
                    itemView.tvMissing.setTextColor(ContextCompat.getColor(context, R.color.red_fixing))
                    itemView.tvFixing.setTextColor(ContextCompat.getColor(context, R.color.yellow_missing))
                }
            }
        }

        override fun getObject(): Any {
            // Reads the item at the holder's current place in the displayed list, which can change
            // after filtering.
            return itemList[adapterPosition]!!
        }

        override fun onClick(view: View) {
            // Taps on the row itself match no branch and only rebind the row.
            when (view.id) {
                // X sets statusId and statusTxt to the same letter and marks the item done. M and
                // F below both clear done, so the item is open again.
                R.id.tvInspected -> { //X
                    (getObject() as StateroomInspection).statusId = "X"
                    (getObject() as StateroomInspection).statusTxt = "X"
                    (getObject() as StateroomInspection).isDone = "1"
                    // The base class's click handling runs only after the item has been changed,
                    // so it sees the new status.
                    super.onClick(view)
                }
                R.id.tvMissing -> { //M
                    (getObject() as StateroomInspection).statusId = "M"
                    (getObject() as StateroomInspection).statusTxt = "M"
                    (getObject() as StateroomInspection).isDone = "0"
                    super.onClick(view)
                }
                R.id.tvFixing -> { //F
                    (getObject() as StateroomInspection).statusId = "F"
                    (getObject() as StateroomInspection).statusTxt = "F"
                    (getObject() as StateroomInspection).isDone = "0"
                    super.onClick(view)
                }
                R.id.viewStatus -> {
                    // Inspected items stay done; others toggle their done flag
                    if ((getObject() as StateroomInspection).statusTxt?.toUpperCase() != "0") {
                        // When the status is not X, the done flag flips. For example, an F item
                        // with isDone "1" becomes "0". A null status also toggles.
                        if ((getObject() as StateroomInspection).statusTxt?.toUpperCase() == "X") {
                            (getObject() as StateroomInspection).isDone = "1"
                        } else {
                            if ((getObject() as StateroomInspection).isDone == "1") {
                                (getObject() as StateroomInspection).isDone = "0"
                            } else {
                                (getObject() as StateroomInspection).isDone = "1"
                            }
                        }
                        super.onClick(view)
                    }
                }
                R.id.ivAddRemarks -> {
                    // The remarks icon skips the base click handling and calls the listener
                    // itself, with -1 as the position and the item.
                    listener.onRecyclerItemClick(-1, getObject())
                }
            }
            // Rebinds this row after every click so the colours and side image match what the
            // handler just set.
            notifyItemChanged(adapterPosition)
        }
    }
}
