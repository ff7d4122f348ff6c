/*
 * Turns a per-dataset action into a chart action that calls it, with the chart, for each dataset
 * in order.
 */
package com.intellij.profiler.ultimate.widget

import com.intellij.ui.charts.LineDataset
import com.intellij.ui.charts.XYLineChart

class ForEachDatasetInChart(private val action: (XYLineChart<Long, *>, LineDataset<Long, *>) -> Unit) : (XYLineChart<Long, *>) -> Unit {
  override fun invoke(chart: XYLineChart<Long, *>) {
    for (dataset in chart.datasets) {
      action(chart, dataset)
    }
  }
}
