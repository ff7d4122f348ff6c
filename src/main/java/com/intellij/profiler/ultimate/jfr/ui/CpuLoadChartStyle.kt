/*
 * Styles a line dataset by giving it a fixed RGB line colour and a fill derived from that colour.
 */
package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.ui.ColorUtil
import com.intellij.ui.charts.XYLineDataset

import java.awt.Color

internal object CpuLoadChartStyle : (XYLineDataset<Long, Double>) -> Unit {
  override fun invoke(dataset: XYLineDataset<Long, Double>) = with(dataset) {
    lineColor = Color(0x62, 0x96, 0x55)
    // The fill is the line colour at 30% alpha; the cast holds because the line above has just set
    // a plain Color.
    fillColor = ColorUtil.withAlpha(lineColor as Color, 0.3)
  }
}
