// Stand-in for the chart library com.github.mikephil.charting (MPAndroidChart), written for this
// project: only what ActivityGraphs uses. It keeps what it is given so tests can read it back, and
// draws plainly. It is not the published library.
package com.github.mikephil.charting.listener

import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight

/** Told when a chart value is selected (see Chart.highlightValue) or when nothing is. */
interface OnChartValueSelectedListener {
    fun onValueSelected(entry: Entry?, h: Highlight?)
    fun onNothingSelected()
}
