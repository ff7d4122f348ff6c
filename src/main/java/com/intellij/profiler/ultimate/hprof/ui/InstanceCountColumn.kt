/*
 * Defines a table column that shows each type's instance count together with its share of all
 * instances in the snapshot.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ui.callusage.Percentage
import com.intellij.profiler.ultimate.hprof.api.MuiInstance
import com.intellij.profiler.ultimate.hprof.api.MuiType
import com.intellij.util.ui.ColumnInfo

internal class InstanceCountColumn<T : MuiType, I : MuiInstance>(
  private val histogramPanel: ClassHistogramPanel<T, I>,
  name: String
) : ColumnInfo<MuiType, Percentage>(name) {
  /**
   * Fraction is count divided by the snapshot total, e.g. 50 of 200 instances gives 0.25; with
   * zero instances overall 0/0 is NaN and is shown as 0.0.
   */
  override fun valueOf(item: MuiType) = Percentage(
    (item.instanceCount.toDouble() / histogramPanel.snapshot.totalInstances).let { if (it.isNaN()) 0.0 else it },
    item.instanceCount
  )

  override fun getColumnClass() = Percentage::class.java
  override fun getComparator(): Comparator<MuiType> = InstanceCountComparator()

  override fun getMaxStringValue() = "999,999,999,999"
}
