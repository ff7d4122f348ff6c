/*
 * Configures a dataset labelled Used through the data holder's dataset block and gives it the
 * memory colors. It then points the chart's overlays at this dataset and stores its inactive
 * colors in the live chart's maps. The order mirrors the CPU setup, but here the dataset is built
 * inside the holder instead of being passed in.
 */
package com.intellij.profiler.ultimate.widget

import com.intellij.profiler.api.monitor.CpuMemoryChartColors
import com.intellij.profiler.profilerMessage
import com.intellij.ui.charts.XYDataHolder
import com.intellij.ui.charts.XYLineChart
import com.intellij.ui.charts.dataset

internal class UsedMemoryDatasetSetup(private val lineChart: XYLineChart<Long, Long>,
                                      private val liveChart: JavaProfilerWidgetLiveChart
) : ((XYDataHolder<Long, Long>) -> Unit) {
  override fun invoke(datasets: XYDataHolder<Long, Long>) {
    // Inside this block, this is the dataset being configured, so the slider, the value display
    // and the map keys all refer to it.
    datasets.dataset {
      label = "Used"
      lineColor = CpuMemoryChartColors.memoryChartBorderColor
      fillColor = CpuMemoryChartColors.memoryChartBackground
      modificationFirst = true
      // Replaces any earlier overlays, so only this dataset gets the slider and the value display.
      lineChart.overlays = listOf(
        liveChart.ValueSliderWithDotPainter(this,
                                            " MB",
                                            JavaProfilerWidgetLiveChart.ChartPosition.VERTICAL_BOTTOM,
                                            CpuMemoryChartColors.memoryChartPointBackground,
                                            CpuMemoryChartColors.memoryChartPointBorderColor,
                                            0),
        ValueDisplay(this, profilerMessage("cpumemory.chart.heap.memory")))
      liveChart.inactiveLineColors[this] = CpuMemoryChartColors.memoryChartInactiveBorderColor
      liveChart.inactiveFillColors[this] = CpuMemoryChartColors.memoryChartInactiveBackground
    }
  }
}
