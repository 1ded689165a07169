/*
 * Binds a list of stateroom inspection records into rows of layout_cabin_inspection_item, styling
 * three status buttons and a side status image from each record's status text. Tapping those
 * buttons writes new status and done values straight onto the record, then redraws the row with
 * notifyItemChanged, which calls setViews again. A second list, itemsCopy, keeps the full set of
 * records, and filter rebuilds the shown list from it in place. Binding, clicks and filtering all
 * cast items to StateroomInspection, so T must be that type at runtime or a ClassCastException
 * follows.
 */
package com.ralviria.ctrain_android.controllers.reports

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.ralviria.ctrain_android.R
import com.ralviria.ctrain_android.bases.BaseViewHolder
import com.ralviria.ctrain_android.dao.SyncDBTransaction
import com.ralviria.ctrain_android.interfaces.RecyclerViewClickListener
import com.ralviria.ctrain_android.models.StateroomInspection

import io.realm.RealmObject

/**
 * itemList is kept by reference and is the list the adapter shows; filter clears and refills it,
 * so any caller holding the same list sees the filtered contents.
 */
class AdapterInspectionReportItem<T>(private val context: Context, private val itemList: MutableList<T>, private val listener: RecyclerViewClickListener<Any>) : RecyclerView.Adapter<AdapterInspectionReportItem<T>.ItemViewHolder>()
{
    /**
     * Declared inner so the holder can read itemList and context and call notifyItemChanged on the
     * adapter.
     */
    inner class ItemViewHolder(itemView: View, listener: RecyclerViewClickListener<Any>) : BaseViewHolder<Any>(itemView, listener), View.OnClickListener
    {
        // Looks the item up by the holder's current adapter position on each call instead of
        // caching it, so edits in onClick land on the record this row is bound to now.
        override fun getObject(): Any = itemList[adapterPosition] as Any

        init
        {
            // One listener serves the row and five child views, and onClick dispatches on view id;
            // a tap on the row body matches no branch and only redraws the row.
            itemView.setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.tvInspected).setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.tvMissing).setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.tvFixing).setOnClickListener(this)
            itemView.findViewById<ImageView>(R.id.ivAddRemarks).setOnClickListener(this)
            itemView.findViewById<ImageView>(R.id.viewStatus).setOnClickListener(this)
        }

        override fun setViews(objectItem: Any)
        {
            val item = objectItem as StateroomInspection
            // For example, stateroom "1203" and colName "Sofa" display as "1203-Sofa";
            // String.format prints a null field as "null".
            itemView.findViewById<TextView>(R.id.tvInspection).text = String.format("%s-%s", item.stateroom, item.colName)
            itemView.findViewById<TextView>(R.id.tvRemarks).text = item.comments
            // count stays 0 unless parsing succeeds, and 0 hides the badge.
            var count = 0

            // A count is shown only for items not marked inspected, so an "X" or "x" item always
            // has its count hidden even if qty is set.
            if(!item.statusTxt.equals("X", true))
            {
                try
                {
                    val qty = item.qty
                    if(qty != null)
                        // qty "3" gives a badge of "3"; "abc" throws NumberFormatException, is
                        // logged and leaves count at 0; "-2" parses but fails the count > 0 test,
                        // so the badge is hidden.
                        count = Integer.parseInt(qty)
                }
                catch(e: NumberFormatException)
                {
                    Log.e("Error", "Not a number")
                }
            }

            // Visibility is set on every bind because holders are recycled; without the GONE
            // branch a badge from an earlier row could stay visible.
            itemView.findViewById<TextView>(R.id.tvCount).visibility = if(count > 0) View.VISIBLE else View.GONE
            itemView.findViewById<TextView>(R.id.tvCount).text = count.toString()

            // Status is compared in upper case here, as in the count check above.
            when (item.statusTxt?.toUpperCase())
            {
                "X" ->
                {
                    // An inspected item always shows the good side image, whatever isDone holds.
                    itemView.findViewById<ImageView>(R.id.viewStatus).setImageResource(R.drawable.bg_round_rect_left_good)
                    itemView.findViewById<TextView>(R.id.tvInspected).setBackgroundResource(R.drawable.bg_round_rect_good)
                    itemView.findViewById<TextView>(R.id.tvMissing).setBackgroundResource(R.drawable.bg_round_rect_outline_red)
                    itemView.findViewById<TextView>(R.id.tvFixing).setBackgroundResource(R.drawable.bg_round_rect_outline_yellow)

                    itemView.findViewById<TextView>(R.id.tvInspected).setTextColor(ContextCompat.getColor(context, R.color.white))
                    itemView.findViewById<TextView>(R.id.tvMissing).setTextColor(ContextCompat.getColor(context, R.color.red_fixing))
                    itemView.findViewById<TextView>(R.id.tvFixing).setTextColor(ContextCompat.getColor(context, R.color.yellow_missing))
                }

                "M" ->
                {
                    itemView.findViewById<TextView>(R.id.tvInspected).setBackgroundResource(R.drawable.bg_round_rect_outline_green)
                    itemView.findViewById<TextView>(R.id.tvMissing).setBackgroundResource(R.drawable.bg_round_rect_poor)
                    itemView.findViewById<TextView>(R.id.tvFixing).setBackgroundResource(R.drawable.bg_round_rect_outline_yellow)

                    itemView.findViewById<TextView>(R.id.tvInspected).setTextColor(ContextCompat.getColor(context, R.color.green_inspected))
                    itemView.findViewById<TextView>(R.id.tvMissing).setTextColor(ContextCompat.getColor(context, R.color.white))
                    itemView.findViewById<TextView>(R.id.tvFixing).setTextColor(ContextCompat.getColor(context, R.color.yellow_missing))

                    // Only the exact string "0" selects the poor image; "1", null or any other
                    // value shows the good one.
                    if(item.isDone == "0")
                        itemView.findViewById<ImageView>(R.id.viewStatus).setImageResource(R.drawable.bg_round_rect_left_poor)
                    else
                        itemView.findViewById<ImageView>(R.id.viewStatus).setImageResource(R.drawable.bg_round_rect_left_good)
                }

                "F" ->
                {
                    itemView.findViewById<TextView>(R.id.tvInspected).setBackgroundResource(R.drawable.bg_round_rect_outline_green)
                    itemView.findViewById<TextView>(R.id.tvMissing).setBackgroundResource(R.drawable.bg_round_rect_outline_red)
                    itemView.findViewById<TextView>(R.id.tvFixing).setBackgroundResource(R.drawable.bg_round_rect_fair)

                    itemView.findViewById<TextView>(R.id.tvInspected).setTextColor(ContextCompat.getColor(context, R.color.green_inspected))
                    itemView.findViewById<TextView>(R.id.tvMissing).setTextColor(ContextCompat.getColor(context, R.color.red_fixing))
                    itemView.findViewById<TextView>(R.id.tvFixing).setTextColor(ContextCompat.getColor(context, R.color.white))

                    if(item.isDone == "0")
                        // Same rule as the "M" branch: only isDone "0" shows the fair image.
                        itemView.findViewById<ImageView>(R.id.viewStatus).setImageResource(R.drawable.bg_round_rect_left_fair)
                    else
                        itemView.findViewById<ImageView>(R.id.viewStatus).setImageResource(R.drawable.bg_round_rect_left_good)
                }
                else ->
                {
                    // This branch covers null and any unrecognised status. Every branch sets all
                    // three buttons and the side image, so a recycled view never keeps styling
                    // from an earlier item.
                    itemView.findViewById<ImageView>(R.id.viewStatus).setImageResource(R.drawable.bg_round_rect_left_default)
                    itemView.findViewById<TextView>(R.id.tvInspected).setBackgroundResource(R.drawable.bg_round_rect_outline_green)
                    itemView.findViewById<TextView>(R.id.tvMissing).setBackgroundResource(R.drawable.bg_round_rect_outline_red)
                    itemView.findViewById<TextView>(R.id.tvFixing).setBackgroundResource(R.drawable.bg_round_rect_outline_yellow)

                    itemView.findViewById<TextView>(R.id.tvInspected).setTextColor(ContextCompat.getColor(context, R.color.green_inspected))
                    itemView.findViewById<TextView>(R.id.tvMissing).setTextColor(ContextCompat.getColor(context, R.color.red_fixing))
                    itemView.findViewById<TextView>(R.id.tvFixing).setTextColor(ContextCompat.getColor(context, R.color.yellow_missing))
                }
            }

        }

        // The status branches change the record first and call super.onClick afterwards, so
        // whatever the base class does with the click sees the new values.
        override fun onClick(view: View)
        {
            when(view.id)
            {
                // Passes -1 as the first argument, not the row position, together with the current
                // record.
                R.id.ivAddRemarks -> listener.onRecyclerItemClick(-1, getObject())

                // Toggles the done flag; an inspected ("X") item is always marked done
                R.id.viewStatus ->
                {
                    // A status of "0" makes the tap change nothing and skips super.onClick. A null
                    // status passes this test and reaches the toggle. For example, status "M" with
                    // isDone "1" becomes "0", and the redraw shows the poor image.
                    if((getObject() as StateroomInspection).statusTxt?.toUpperCase() != "0")
                    {
                        if((getObject() as StateroomInspection).statusTxt?.toUpperCase() == "X")
                        {
                            (getObject() as StateroomInspection).isDone = "1"
                        }
                        else
                        {
                            if((getObject() as StateroomInspection).isDone == "1")
                                (getObject() as StateroomInspection).isDone = "0"
                            else
                                (getObject() as StateroomInspection).isDone = "1"
                        }

                        super.onClick(view)
                    }
                }

                // Setting "X" and done "1" makes the next bind hide the count badge and show the
                // good side image.
                R.id.tvInspected ->
                {
                    (getObject() as StateroomInspection).statusId = "X"
                    (getObject() as StateroomInspection).statusTxt = "X"
                    (getObject() as StateroomInspection).isDone = "1"
                    super.onClick(view)
                }

                // Marking missing resets isDone to "0", so the side image shows poor until
                // viewStatus is tapped.
                R.id.tvMissing ->
                {
                    (getObject() as StateroomInspection).statusId = "M"
                    (getObject() as StateroomInspection).statusTxt = "M"
                    (getObject() as StateroomInspection).isDone = "0"
                    super.onClick(view)
                }

                // As with missing, done is reset to "0", so the side image shows fair until it is
                // toggled.
                R.id.tvFixing ->
                {
                    (getObject() as StateroomInspection).statusId = "F"
                    (getObject() as StateroomInspection).statusTxt = "F"
                    (getObject() as StateroomInspection).isDone = "0"
                    super.onClick(view)
                }
            }

            // Runs for every click, including ignored ones, so the row is rebound from the edited
            // record.
            notifyItemChanged(adapterPosition)
        }
    }

    private var type: Int = 0
    private var syncDBTransaction: SyncDBTransaction<RealmObject> = SyncDBTransaction(context)


    /**
     * Holds the full set that filter searches. It is a separate ArrayList holding the same item
     * objects, so status edits on shown items also show up here, but changes to itemList's
     * membership do not.
     */
    private val itemsCopy : MutableList<T> = ArrayList()

    init
    {
        itemsCopy.addAll(itemList)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder
    {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_cabin_inspection_item, parent, false)
        return ItemViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int)
    {
        holder.setViews(itemList[position] as Any)
    }

    override fun getItemCount(): Int
    {
        return itemList.size
    }

    /**
     * Replaces the full set used by filter but leaves itemList and the display untouched until
     * filter is next called.
     */
    fun setItemsCopy(copyList : MutableList<T>)
    {
        this.itemsCopy.clear()
        this.itemsCopy.addAll(copyList)
    }

    fun filter(text: String)
    {
        // The shown list is emptied before it is refilled, so an empty result leaves no rows.
        itemList.clear()

        // Empty text restores every item from itemsCopy.
        if(text.isEmpty())
        {
            itemList.addAll(itemsCopy)
        }
        else
        {
            // Matching is a case-insensitive substring test. Whitespace such as " " is not empty,
            // so it searches for a space instead of restoring the full set.
            val searchText = text.toLowerCase()
            for(item in itemsCopy)
            {
                val inspection = item as StateroomInspection
                // Fields are tried in the order colName, statusTxt, comments, stateroom. The
                // else-if chain adds an item at most once even when several fields match, for
                // example "sof" against colName "Sofa". A null field yields null, which fails ==
                // true and is skipped.
                if(inspection.colName?.toLowerCase()?.contains(searchText) == true)
                    itemList.add(item)

                else if(inspection.statusTxt?.toLowerCase()?.contains(searchText) == true)
                    itemList.add(item)

                else if(inspection.comments?.toLowerCase()?.contains(searchText) == true)
                    itemList.add(item)

                else if(inspection.stateroom?.toLowerCase()?.contains(searchText) == true)
                    itemList.add(item)
            }
        }

        // A full refresh is used because the list contents were replaced wholesale rather than
        // changed at known positions.
        notifyDataSetChanged()
    }
}
