// Stand-in for the chart library com.github.mikephil.charting (MPAndroidChart), written for this
// project: only what ActivityGraphs uses. It keeps what it is given so tests can read it back, and
// draws plainly. It is not the published library.
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.components.AxisBase

/** Turns a value on an axis (for the x axis, an entry's x) into its label. */
interface IAxisValueFormatter {
    fun getFormattedValue(value: Float, axis: AxisBase): String
}
