/*
 * Defines a table column showing each type's retained size with its share of the snapshot's total
 * bytes, or an empty value when no retained size is known.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ui.callusage.Percentage
import com.intellij.profiler.ultimate.hprof.api.MuiInstance
import com.intellij.profiler.ultimate.hprof.api.MuiType
import com.intellij.util.ui.ColumnInfo

internal class RetainedSizeColumn<T : MuiType, I : MuiInstance>(private val histogramPanel: ClassHistogramPanel<T, I>, name: String) : ColumnInfo<MuiType, Percentage?>(name) {
  override fun valueOf(item: MuiType): Percentage? = item.retainedSize?.let {
    // Fraction is retained bytes over total bytes, NaN from 0/0 shown as 0.0, and capped at 1.0 so
    // the share never exceeds 100%.
    Percentage(
      (it.toDouble() / histogramPanel.snapshot.totalBytes).let { if (it.isNaN()) 0.0 else it }.coerceAtMost(1.0),
      it
    )
  }

  override fun getColumnClass() = Percentage::class.java
  override fun getComparator(): Comparator<MuiType> = RetainedSizeComparator()

  override fun getMaxStringValue() = "999,999,999,999"
}
