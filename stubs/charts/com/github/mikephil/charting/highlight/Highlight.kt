// Stand-in for the chart library com.github.mikephil.charting (MPAndroidChart), written for this
// project: only what ActivityGraphs uses. It keeps what it is given so tests can read it back, and
// draws plainly. It is not the published library.
package com.github.mikephil.charting.highlight

/**
 * A selected value: x as given to Chart.highlightValue (for a pie, the slice's index in its data
 * set), the entry's y, the data set index, and stackIndex (-1 when not one part of a stack).
 */
class Highlight @JvmOverloads constructor(
    val x: Float,
    val y: Float,
    val dataSetIndex: Int,
    val stackIndex: Int = -1
) {
    override fun toString(): String = "Highlight(x=$x, y=$y, dataSetIndex=$dataSetIndex, stackIndex=$stackIndex)"
}
