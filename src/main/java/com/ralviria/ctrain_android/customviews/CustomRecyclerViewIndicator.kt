/*
 * getItemOffsets reserves an empty strip below each child, and onDrawOver paints the dots into it
 * after the children are drawn, so they sit on top. The current page is worked out again on every
 * draw from where the children are, so no scroll listener or stored page is needed. One Paint is
 * reused, with its style and colour set again for each dot.
 */
package com.ralviria.ctrain_android.customviews

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View

import com.ralviria.ctrain_android.R

import kotlin.math.abs

/**
 * The page indicator of the attachment strip: one dot per attachment under the strip, filled for
 * the page nearest the strip's centre (where the snap helper settles) and outlined for the others.
 */
class CustomRecyclerViewIndicator : RecyclerView.ItemDecoration() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Each item gets 16 dp of bottom space; at density 2 that is 32 px, and the dots are drawn
        // on its middle line.
        outRect.bottom = (INDICATOR_HEIGHT_DP * parent.resources.displayMetrics.density).toInt()
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val count = parent.adapter?.itemCount ?: 0
        val centre = parent.width / 2f
        // The child whose centre is closest to the parent's centre counts as current. With no
        // child laid out there is nothing to mark, so drawing stops.
        val current = (0 until parent.childCount).map { parent.getChildAt(it) }
                .minByOrNull { abs((it.left + it.right) / 2f - centre) }
                ?.let { parent.getChildAdapterPosition(it) } ?: return
        val density = parent.resources.displayMetrics.density
        val spacing = DOT_SPACING_DP * density
        // The row of dots is centred. With 4 dots at density 2 the spacing is 24 px, so the first
        // dot sits 36 px left of centre and the last 36 px right of it.
        val left = centre - spacing * (count - 1) / 2f
        val y = parent.height - INDICATOR_HEIGHT_DP * density / 2f
        paint.strokeWidth = density
        for (i in 0 until count) {
            paint.style = if (i == current) Paint.Style.FILL else Paint.Style.STROKE
            paint.color = ContextCompat.getColor(parent.context, if (i == current) R.color.navy else R.color.grey_default)
            canvas.drawCircle(left + i * spacing, y, DOT_RADIUS_DP * density, paint)
        }
    }

    companion object {
        private const val INDICATOR_HEIGHT_DP = 16
        private const val DOT_RADIUS_DP = 3
        private const val DOT_SPACING_DP = 12
    }
}
