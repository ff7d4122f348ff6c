package com.intellij.profiler.ultimate.widget

import com.intellij.ui.charts.Grid
import com.intellij.ui.charts.enumerator

object JavaProfilerWidgetLiveChartMemClosure1x1 : ((Grid<Long, Long>) -> Unit) {
  override fun invoke(grid: Grid<Long, Long>) {
    grid.yLines = enumerator(0L)
  }
}
