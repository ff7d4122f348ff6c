/*
 * Paints a text overlay on a line chart: the label and the y value of the dataset's last point.
 * Nothing is drawn while the dataset is empty.
 */
package com.intellij.profiler.ultimate.widget

import com.intellij.ui.JBColor
import com.intellij.ui.charts.Coordinates
import com.intellij.ui.charts.Dataset
import com.intellij.ui.charts.LineChart
import com.intellij.ui.charts.Overlay
import java.awt.Graphics2D

/** Writes the chart's name and its latest value in its top left corner, e.g. "CPU 12.5". */
class ValueDisplay<T : Number>(private val data: Dataset<Coordinates<Long, T>>, private val label: String) :
  Overlay<LineChart<Long, T, *>>() {
  override fun paintComponent(g: Graphics2D) {
    val last = data.data.lastOrNull()?.y ?: return
    // Double and Float values get one decimal, so 12.345 becomes "12.3" (the default locale may
    // use a comma). Other numbers print as they are, so 42 stays "42".
    val value = if (last is Double || last is Float) "%.1f".format(last.toDouble()) else last.toString()
    g.color = JBColor.foreground()
    g.drawString("$label $value", chart.margins.left + 4, chart.margins.top + g.fontMetrics.ascent + 2)
  }
}
