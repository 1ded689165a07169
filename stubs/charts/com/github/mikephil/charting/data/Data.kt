// Stand-in for the chart library com.github.mikephil.charting (MPAndroidChart), written for this
// project: only what ActivityGraphs uses. It keeps what it is given so tests can read it back, and
// draws plainly. It is not the published library.
package com.github.mikephil.charting.data

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.interfaces.datasets.IDataSet
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet

/** One value: x, y and whatever data the caller attached. */
open class Entry @JvmOverloads constructor(
    var x: Float = 0f,
    var y: Float = 0f,
    var data: Any? = null
)

/** A pie slice: value (its y), label and attached data. A null label is kept as "". */
class PieEntry @JvmOverloads constructor(value: Float, label: String?, data: Any? = null) :
    Entry(0f, value, data) {
    var label: String = label ?: ""
    val value: Float get() = y
}

/** A stacked bar at x: yVals holds the stack values exactly as given (the same array), y their sum. */
class BarEntry(x: Float, val yVals: FloatArray, data: Any? = null) : Entry(x, yVals.sum(), data)

/** Entries with a label and colors. The entry list is kept by reference, not copied. */
abstract class DataSet<T : Entry>(values: List<T>, override var label: String) : IDataSet<T> {
    override val values: List<T> = values

    private var colorList: List<Int> = listOf(DEFAULT_COLOR)
    override val colors: List<Int> get() = colorList
    fun setColors(colors: List<Int>) {
        colorList = colors.toList()
    }
    /**
     * An empty color list gives DEFAULT_COLOR and a negative index wraps; MPAndroidChart takes
     * index % size, which throws on either.
     */
    override fun getColor(index: Int): Int =
        if (colorList.isEmpty()) DEFAULT_COLOR else colorList[Math.floorMod(index, colorList.size)]

    override var valueTextColor: Int = 0xFF000000.toInt()
    override var valueTextSize: Float = 10f

    /** The stand-in draws no icons. */
    @Suppress("UNUSED_PARAMETER")
    fun setDrawIcons(enabled: Boolean) {
    }

    companion object {
        /** The color of a data set whose colors were never set. */
        const val DEFAULT_COLOR: Int = 0xFF8CC0E0.toInt()
    }
}

class PieDataSet(values: List<PieEntry>, label: String) : DataSet<PieEntry>(values, label), IPieDataSet {
    enum class ValuePosition { INSIDE_SLICE, OUTSIDE_SLICE }

    override var xValuePosition: ValuePosition = ValuePosition.INSIDE_SLICE
}

class BarDataSet(values: List<BarEntry>, label: String) : DataSet<BarEntry>(values, label), IBarDataSet {
    override var stackLabels: Array<String> = emptyArray()
}

/** The data sets a chart shows (copied into its own list; clearValues empties that list). */
abstract class ChartData<T : IDataSet<out Entry>>(dataSets: List<T>) {
    /**
     * Copied here; MPAndroidChart's ChartData keeps the given list itself.
     */
    private val sets: MutableList<T> = dataSets.toMutableList()
    val dataSets: List<T> get() = sets
    fun getDataSetByIndex(index: Int): T? = sets.getOrNull(index)

    /** Sets the value text color of every data set held now. */
    fun setValueTextColor(color: Int) {
        sets.forEach { it.valueTextColor = color }
    }

    /** Sets the value text size of every data set held now. */
    fun setValueTextSize(size: Float) {
        sets.forEach { it.valueTextSize = size }
    }

    /** Drops all data sets. */
    fun clearValues() {
        sets.clear()
    }
}

class PieData(dataSet: IPieDataSet) : ChartData<IPieDataSet>(listOf(dataSet)) {
    /** The pie's one data set (null after clearValues). */
    val dataSet: IPieDataSet? get() = dataSets.firstOrNull()
}

class BarData : ChartData<IBarDataSet> {
    constructor(vararg dataSets: IBarDataSet) : super(dataSets.toList())
    constructor(dataSets: List<IBarDataSet>) : super(dataSets)
}
