/*
 * Shows dashboard tools as RecyclerView rows built from a list of label strings.
 * onCreateViewHolder inflates layout_tool_item rows. onBindViewHolder passes each label to
 * ToolViewHolder.setViews, which matches it against the dashboard string resources to pick the
 * icon and text. Because matching uses localized strings, the list must be built from those same
 * resources. A row click goes to the holder's onClick, which defers to BaseViewHolder, and
 * getObject reports the label at the holder's current adapter position.
 */
package com.ralviria.ctrain_android.controllers.mainDashboard

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.ralviria.ctrain_android.R
import com.ralviria.ctrain_android.bases.BaseViewHolder
import com.ralviria.ctrain_android.dao.SyncDBTransaction
import com.ralviria.ctrain_android.interfaces.RecyclerViewClickListener

import io.realm.RealmObject

class AdapterTool(private val context: Context,
                  private val toolList: List<String>,
                  private val listener: RecyclerViewClickListener<Any>)
    : RecyclerView.Adapter<AdapterTool.ToolViewHolder>() {

    private var syncDBTransaction: SyncDBTransaction<RealmObject> = SyncDBTransaction(context)

    init {
        syncDBTransaction = SyncDBTransaction(context)
    }

    /**
     * Inner class, so it can read the adapter's context and toolList.
     */
    inner class ToolViewHolder(itemView: View, listener: RecyclerViewClickListener<Any>):
        BaseViewHolder<Any>(itemView, listener) {

        private val ivToolIcon = itemView.findViewById<ImageView>(R.id.ivToolIcon)
        private val tvToolName = itemView.findViewById<TextView>(R.id.tvToolName)

        override fun setViews(`object`: Any) {

            val item = `object` as String

            // Matches by string value; a label equal to none of the three resources leaves the
            // row's views as inflated or as last bound.
            when (item) {
                context.getString(R.string.dashboard_view_list) -> {

                    ivToolIcon.setImageResource(R.drawable.ic_list)
                    tvToolName.text = context.getString(R.string.dashboard_view_list)
                }
                context.getString(R.string.dashboard_graphs) -> {

                    ivToolIcon.setImageResource(R.drawable.ic_graph)
                    tvToolName.text = context.getString(R.string.dashboard_graphs)
                }
                context.getString(R.string.dashboard_reports) -> {

                    ivToolIcon.setImageResource(R.drawable.ic_reports)
                    tvToolName.text = context.getString(R.string.dashboard_reports)
                }
            }
        }

        /**
         * Uses the holder's current adapter position, so the label tracks where the row sits now.
         */
        override fun getObject(): Any = toolList[adapterPosition]

        override fun onClick(view: View) {
            super.onClick(view)

            when (view.id) {

            }
        }

        init {
            // The whole row is the click target, not just the icon or the text.
            itemView.setOnClickListener(this)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ToolViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_tool_item, parent, false)
        return ToolViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: ToolViewHolder, position: Int) {

        val tool = toolList[position]
        holder.setViews(tool)
    }

    /**
     * An empty toolList shows no rows.
     */
    override fun getItemCount() = toolList.size
}
