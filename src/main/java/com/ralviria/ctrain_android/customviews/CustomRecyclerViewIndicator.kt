package com.ralviria.ctrain_android.customviews

import android.support.v7.widget.RecyclerView

/**
 * The item decoration of the attachment strip.
 */
class CustomRecyclerViewIndicator : RecyclerView.ItemDecoration()
