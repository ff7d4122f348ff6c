/*
 * Replaces the y grid lines of a Long-valued memory grid with enumerator(0L).
 */
package com.intellij.profiler.ultimate.widget

import com.intellij.ui.charts.Grid
import com.intellij.ui.charts.enumerator

object MemoryGridLines : ((Grid<Long, Long>) -> Unit) {
  override fun invoke(grid: Grid<Long, Long>) {
    grid.yLines = enumerator(0L)
  }
}
