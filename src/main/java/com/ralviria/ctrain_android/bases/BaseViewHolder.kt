package com.ralviria.ctrain_android.bases

import android.support.v7.widget.RecyclerView
import android.view.View

import com.ralviria.ctrain_android.interfaces.RecyclerViewClickListener

/**
 * Defines the Base Functions needed for RecyclerViews.
 */
abstract class BaseViewHolder<T : Any?> : RecyclerView.ViewHolder, View.OnClickListener {

    /** Defines the RecyclerViewClickListener that will handle the clicking of RecyclerView list items. */
    private var listener: RecyclerViewClickListener<T>? = null

    /**
     * Constructs a ViewHolder without a click listener.
     *
     * @param itemView the ItemView of the list RecyclerViewHolder
     */
    constructor(itemView: View) : super(itemView)

    /**
     * Constructs a ViewHolder with a click listener.
     *
     * @param itemView the ItemView of the list RecyclerViewHolder
     * @param listener the RecyclerViewClickListener that will handle the clicking of RecyclerView list items.
     */
    constructor(itemView: View, listener: RecyclerViewClickListener<T>) : super(itemView) {
        // Only this constructor sets a listener; with the other one, clicks do nothing.
        this.listener = listener
    }

    /**
     * Sets the data views with corresponding data to be shown.
     *
     * @param objectItem the object containing the data of this ViewHolder
     */
    abstract fun setViews(objectItem: T)

    /**
     * Gets the object to be passed during onClick event of a ViewHolder.
     *
     * @return the object containing the data this ViewHolder holds
     */
    abstract fun getObject(): T

    /**
     * Passes the click on this ViewHolder to the listener, if one is set.
     */
    override fun onClick(view: View) {
        // The subclass must register this holder as the click listener of its views, or onClick is
        // never called.
        if (listener != null) {
            // adapterPosition can be NO_POSITION (-1) while the adapter is updating, and it is
            // passed on unchanged.
            listener!!.onRecyclerItemClick(adapterPosition, getObject())
        }
    }

}
