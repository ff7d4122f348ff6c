/*
 * Replaces the y grid lines of a Long/Double grid with enumerator(0.0).
 */
package com.intellij.profiler.ultimate.widget

import com.intellij.ui.charts.Grid
import com.intellij.ui.charts.enumerator

object CpuGridLines : ((Grid<Long, Double>) -> Unit) {
  override fun invoke(grid: Grid<Long, Double>) {
    grid.yLines = enumerator(0.0)
  }
}
