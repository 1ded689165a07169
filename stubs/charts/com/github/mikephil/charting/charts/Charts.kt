// Stand-in for the chart library com.github.mikephil.charting (MPAndroidChart), written for this
// project: only what ActivityGraphs uses. It keeps what it is given so tests can read it back, and
// draws plainly. It is not the published library.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.ChartData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min

/**
 * A chart view holding its data, description, legend and selection listener. Nothing is animated;
 * drawing is one solid shape per value in its data set's color.
 */
abstract class Chart<T : ChartData<*>> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /** The data as given (null until set, and again after clear()). */
    var data: T? = null
        set(value) {
            field = value
            invalidate()
        }

    val description: Description = Description()
    val legend: Legend = Legend()

    private var selectionListener: OnChartValueSelectedListener? = null
    fun setOnChartValueSelectedListener(listener: OnChartValueSelectedListener?) {
        selectionListener = listener
    }

    /** Does nothing but redraw: the stand-in does not animate. */
    @Suppress("UNUSED_PARAMETER")
    fun animateY(durationMillis: Int) {
        invalidate()
    }

    /**
     * Only redraws here; MPAndroidChart's version recalculates the chart's value ranges, axes and
     * legend from the data.
     */
    fun notifyDataSetChanged() {
        invalidate()
    }

    /** Drops the data and any selection. */
    fun clear() {
        data = null
    }

    /**
     * Selects a value as a tap on it does: the listener gets onValueSelected(entry, highlight), or
     * onNothingSelected() when no entry matches. For a PieChart x is the slice's index in the data
     * set; for a BarChart it is the bar's x.
     */
    fun highlightValue(x: Float, dataSetIndex: Int) {
        val entry = entryFor(x, dataSetIndex)
        if (entry == null) {
            selectionListener?.onNothingSelected()
        } else {
            selectionListener?.onValueSelected(entry, Highlight(x, entry.y, dataSetIndex))
        }
        invalidate()
    }

    protected abstract fun entryFor(x: Float, dataSetIndex: Int): Entry?

    protected val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
}

/** A pie: one slice per entry of its data set, sized by |value|, in the set's colors. */
class PieChart @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : Chart<PieData>(context, attrs, defStyleAttr) {

    /**
     * isDrawHoleEnabled is kept but never read here: this stub always draws full slices, while
     * MPAndroidChart cuts a hole in the center when it is true.
     */
    var isDrawHoleEnabled: Boolean = true

    // The stand-in draws no labels or center text, so their styling is not kept.
    @Suppress("UNUSED_PARAMETER")
    fun setEntryLabelColor(color: Int) {
    }

    @Suppress("UNUSED_PARAMETER")
    fun setCenterTextColor(color: Int) {
    }

    @Suppress("UNUSED_PARAMETER")
    fun setCenterTextSize(size: Float) {
    }

    override fun entryFor(x: Float, dataSetIndex: Int): Entry? {
        if (x < 0f) return null
        return data?.getDataSetByIndex(dataSetIndex)?.values?.getOrNull(x.toInt())
    }

    /** A tap selects the slice under the finger, or nothing when it lands outside the pie. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            highlightValue(sliceAt(event.x, event.y).toFloat(), 0)
        }
        return true
    }

    /** The index of the slice at the point, by its angle clockwise from the top as onDraw lays them out; -1 outside. */
    private fun sliceAt(x: Float, y: Float): Int {
        val set = data?.dataSet ?: return -1
        val dx = x - width / 2f
        val dy = y - height / 2f
        if (hypot(dx, dy) > min(width, height) / 2f) return -1
        val total = set.values.fold(0f) { sum, e -> sum + abs(e.y) }
        var angle = (Math.toDegrees(atan2(dy, dx).toDouble()).toFloat() + 450f) % 360f
        set.values.forEachIndexed { i, e ->
            angle -= 360f * abs(e.y) / total
            if (angle < 0f) return i
        }
        return -1
    }

    private val oval = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val set = data?.dataSet ?: return
        val total = set.values.fold(0f) { sum, e -> sum + abs(e.y) }
        val size = min(width, height).toFloat()
        if (total <= 0f || size <= 0f) return
        val left = (width - size) / 2f
        val top = (height - size) / 2f
        oval.set(left, top, left + size, top + size)
        var start = -90f
        set.values.forEachIndexed { i, e ->
            val sweep = 360f * abs(e.y) / total
            paint.color = set.getColor(i)
            canvas.drawArc(oval, start, sweep, true, paint)
            start += sweep
        }
    }
}

/**
 * Bars: one solid rectangle per stack value, stack part j in the data set's color j; positive
 * parts go up from zero, negative parts down.
 */
class BarChart @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : Chart<BarData>(context, attrs, defStyleAttr) {

    val xAxis: XAxis = XAxis()

    // The stand-in neither zooms nor scrolls: every bar is drawn.
    @Suppress("UNUSED_PARAMETER")
    fun setPinchZoom(enabled: Boolean) {
    }

    @Suppress("UNUSED_PARAMETER")
    fun setVisibleXRangeMaximum(maxXRange: Float) {
    }

    /** Resets zoom: the stand-in has none, so this only redraws. */
    fun fitScreen() {
        invalidate()
    }

    override fun entryFor(x: Float, dataSetIndex: Int): Entry? =
        data?.getDataSetByIndex(dataSetIndex)?.values?.firstOrNull { it.x == x }

    private val rect = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val sets = data?.dataSets ?: return
        val slots = sets.fold(0) { n, s -> maxOf(n, s.values.size) }
        if (slots == 0 || width <= 0 || height <= 0) return

        var top = 0f
        var bottom = 0f
        sets.forEach { s ->
            s.values.forEach { e ->
                val p = e.yVals
                top = maxOf(top, p.filter { it > 0f }.sum())
                bottom = minOf(bottom, p.filter { it < 0f }.sum())
            }
        }
        val range = top - bottom
        if (range <= 0f) return
        val scale = height / range
        val zeroY = top * scale
        // Bars are placed by their index in the set, ignoring each entry's x; MPAndroidChart
        // places a bar at its x, so sets sharing an x overlap unless grouped.
        val slotWidth = width.toFloat() / (slots * sets.size)

        sets.forEachIndexed { si, s ->
            s.values.forEachIndexed { i, e ->
                val left = (i * sets.size + si) * slotWidth + slotWidth * 0.1f
                val right = left + slotWidth * 0.8f
                var up = 0f
                var down = 0f
                e.yVals.forEachIndexed { j, v ->
                    if (v >= 0f) {
                        rect.set(left, zeroY - (up + v) * scale, right, zeroY - up * scale)
                        up += v
                    } else {
                        rect.set(left, zeroY - down * scale, right, zeroY - (down + v) * scale)
                        down += v
                    }
                    paint.color = s.getColor(j)
                    canvas.drawRect(rect, paint)
                }
            }
        }
    }
}
