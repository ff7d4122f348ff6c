package com.intellij.profiler.ui.callusage

import com.intellij.profiler.api.ValueMetric
import com.intellij.profiler.api.ValueMetricPrinter
import com.intellij.ui.JBColor
import java.awt.Component
import java.awt.Graphics
import javax.swing.JTable
import javax.swing.SwingConstants
import javax.swing.table.DefaultTableCellRenderer

/** A value with its share ([fraction], 0..1) of the whole; an Int value is a count, shown as a plain number. */
data class Percentage(val fraction: Double, val value: Long, val isCount: Boolean = false) : Comparable<Percentage> {
  constructor(fraction: Double, value: Int) : this(fraction, value.toLong(), isCount = true)

  override fun compareTo(other: Percentage): Int = value.compareTo(other.value)
}

/** Shows a [Percentage] as its value printed with [metric] and its share, over a bar of that share; no value shows [notAvailable]. */
class CallUsageTableCellRenderer(private val metric: ValueMetric, private val notAvailable: () -> String) : DefaultTableCellRenderer() {
  private var fraction = 0.0

  init {
    horizontalAlignment = SwingConstants.RIGHT
  }

  override fun getTableCellRendererComponent(table: JTable?, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component {
    val percentage = value as? Percentage
    fraction = percentage?.fraction ?: 0.0
    val text = percentage?.let {
      "${if (it.isCount) "%,d".format(it.value) else ValueMetricPrinter.Default.print(metric, it.value)}  ${"%.1f".format(it.fraction * 100)}%"
    } ?: notAvailable()
    return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column)
  }

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    g.color = BAR
    g.fillRect(0, height - 3, (width * fraction).toInt(), 3)
  }

  private companion object {
    val BAR = JBColor(0x3574F0, 0x548AF7)
  }
}
