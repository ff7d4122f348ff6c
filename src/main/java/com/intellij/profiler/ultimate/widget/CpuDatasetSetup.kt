/*
 * Styles a CPU line dataset with its border and fill colors, then installs the chart's overlays
 * for it: a value slider with a dot and a labelled value display. It also records the dataset's
 * inactive colors in the live chart's maps, keyed by the dataset. The chart and the live chart are
 * fixed at construction, so every invocation acts on the same chart.
 */
package com.intellij.profiler.ultimate.widget

import com.intellij.profiler.api.monitor.CpuMemoryChartColors
import com.intellij.profiler.profilerMessage
import com.intellij.ui.charts.XYLineChart
import com.intellij.ui.charts.XYLineDataset

/**
 * @param lineChart Chart with CPU data
 * @param liveChart Widget holding the inactive color maps
 */
internal class CpuDatasetSetup(private val lineChart: XYLineChart<Long, Double>,
                               private val liveChart: JavaProfilerWidgetLiveChart
) : ((XYLineDataset<Long, Double>) -> Unit) {
  override fun invoke(dataset: XYLineDataset<Long, Double>) {
    dataset.lineColor = CpuMemoryChartColors.cpuChartBorderColor
    dataset.fillColor = CpuMemoryChartColors.cpuChartBackground
    dataset.modificationFirst = true
    // Assigning a new list replaces any overlays the chart already had, so running this for a
    // second dataset leaves only that dataset's overlays.
    lineChart.overlays = listOf(
      liveChart.ValueSliderWithDotPainter(dataset,
                                          "%%",
                                          JavaProfilerWidgetLiveChart.ChartPosition.VERTICAL_TOP,
                                          CpuMemoryChartColors.cpuChartPointBackground,
                                          CpuMemoryChartColors.cpuChartPointBorderColor,
                                          0),
      ValueDisplay(dataset, profilerMessage("cpumemory.chart.cpu")))
    liveChart.inactiveLineColors[dataset] = CpuMemoryChartColors.cpuChartInactiveBorderColor
    liveChart.inactiveFillColors[dataset] = CpuMemoryChartColors.cpuChartInactiveBackground
  }
}
