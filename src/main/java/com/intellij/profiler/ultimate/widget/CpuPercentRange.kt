/*
 * Pins a chart's y bounds to 0.0 and 100.0, a percent scale.
 */
package com.intellij.profiler.ultimate.widget

import com.intellij.ui.charts.MinMax

object CpuPercentRange : ((MinMax<Long, Double>) -> Unit) {
  override fun invoke(ranges: MinMax<Long, Double>) {
    ranges.yMin = 0.0
    ranges.yMax = 100.0
  }
}
