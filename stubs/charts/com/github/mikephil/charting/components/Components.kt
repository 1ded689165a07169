// Stand-in for the chart library com.github.mikephil.charting (MPAndroidChart), written for this
// project: only what ActivityGraphs uses. It keeps what it is given so tests can read it back, and
// draws plainly. It is not the published library.
package com.github.mikephil.charting.components

import android.graphics.Color
import com.github.mikephil.charting.formatter.IAxisValueFormatter

/** What legend, description and axes share: shown or not, and a text color and size. */
abstract class ComponentBase {
    var isEnabled: Boolean = true
    var textColor: Int = Color.BLACK
    var textSize: Float = 10f
}

/** The chart's description text (off when isEnabled is false). */
class Description : ComponentBase() {
    var text: String = ""
}

/** The chart's legend. */
class Legend : ComponentBase() {
    var isWordWrapEnabled: Boolean = false

    /** The stand-in draws no legend, so where it would sit is not kept. */
    @Suppress("UNUSED_PARAMETER")
    fun setDrawInside(enabled: Boolean) {
    }
}

/**
 * An axis. valueFormatter is kept as given (null when none is set); the labels are
 * valueFormatter.getFormattedValue(x, axis).
 */
abstract class AxisBase : ComponentBase() {
    var granularity: Float = 1f
    /**
     * Null here when unset; MPAndroidChart's getter supplies a default formatter instead.
     */
    var valueFormatter: IAxisValueFormatter? = null
}

/** The x axis of a bar chart. */
class XAxis : AxisBase()
