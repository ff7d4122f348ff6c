/*
 * Defines a table column showing each type's total shallow size and its share of the snapshot's
 * total bytes.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ui.callusage.Percentage
import com.intellij.profiler.ultimate.hprof.api.MuiInstance
import com.intellij.profiler.ultimate.hprof.api.MuiType
import com.intellij.util.ui.ColumnInfo

internal class ShallowSizeColumn<T : MuiType, I : MuiInstance>(private val histogramPanel: ClassHistogramPanel<T, I>, name: String) : ColumnInfo<MuiType, Percentage>(name) {
  override fun valueOf(item: MuiType): Percentage {
    // E.g. 1,024 of 4,096 bytes gives 0.25; a 0/0 NaN becomes 0.0, and unlike the retained column
    // the fraction is not capped.
    return Percentage(
      (item.totalSize.toDouble() / histogramPanel.snapshot.totalBytes).let { if (it.isNaN()) 0.0 else it },
      item.totalSize
    )
  }

  override fun getColumnClass() = Percentage::class.java
  override fun getComparator(): Comparator<MuiType> = ShallowSizeComparator()

  override fun getMaxStringValue() = "999,999,999,999"
}
