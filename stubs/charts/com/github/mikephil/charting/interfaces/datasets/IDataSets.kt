// Stand-in for the chart library com.github.mikephil.charting (MPAndroidChart), written for this
// project: only what ActivityGraphs uses. It keeps what it is given so tests can read it back, and
// draws plainly. It is not the published library.
package com.github.mikephil.charting.interfaces.datasets

import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry

/** A labelled list of entries with their colors. */
interface IDataSet<T : Entry> {
    val label: String
    /** The entries, the very list the data set was made with. */
    val values: List<T>
    /** The colors as set; getColor(i) takes them in turn (i modulo their count). */
    val colors: List<Int>
    fun getColor(index: Int): Int
    var valueTextColor: Int
    var valueTextSize: Float
}

interface IPieDataSet : IDataSet<PieEntry> {
    val xValuePosition: PieDataSet.ValuePosition
}

interface IBarDataSet : IDataSet<BarEntry> {
    /** One label per stack part, in stack order. */
    val stackLabels: Array<String>
}
