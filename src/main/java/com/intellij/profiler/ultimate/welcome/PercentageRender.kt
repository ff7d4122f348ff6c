/*
 * Renders an integer percentage as right-aligned text over a horizontal bar whose length is
 * proportional to the value. getTableCellRendererComponent stores the cell value and sets the
 * label text and background. paintComponent then uses the stored value to draw the bar, which
 * grows leftward from near the right edge.
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.CellRendererPanel
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JTable
import javax.swing.SwingConstants
import javax.swing.table.TableCellRenderer

internal class PercentageRender : CellRendererPanel(BorderLayout()), TableCellRenderer {
  private val label: JBLabel = JBLabel()
  private val fillColor: JBColor = JBColor(0xc2d6f6, 0x455563)
  /**
   * Becomes null when the cell holds anything but an Int; then only the background is painted.
   */
  private var value: Int? = 0

  init {
    label.border = JBUI.Borders.emptyRight(WelcomeScreenPanel.INDENT)
    label.horizontalAlignment = SwingConstants.RIGHT
    add(label)
  }

  override fun getTableCellRendererComponent(table: JTable, value: Any?, selected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component {
    this.value = value as? Int
    label.text = formatText(value)
    background = getBackgroundColor(getProcessForRow(table, row), selected)
    setSelected(selected)
    return this
  }

  @NlsSafe
  private fun formatText(value: Any?): String {
    return value?.toString().orEmpty()
  }

  override fun paintComponent(g: Graphics) {
    val v = value
    val b = bounds
    val g2d = g.create() as Graphics2D
    if (background != null) {
      g2d.color = background
      g2d.fillRect(0, 0, b.width, b.height)
    }
    if (v != null) {
      g2d.color = fillColor
      // The bar stops short of the right edge by three quarters of the label's right inset.
      val clipWidth = b.width - label.insets.right * 3 / 4
      // For example, 50 with clipWidth 200 gives a 100 px bar; any positive value gets at least 1
      // px so small loads stay visible.
      val fillWidth = (v / 100.0 * clipWidth).toInt().coerceAtLeast(if (v > 0) 1 else 0)
      val pad = JBUIScale.scale(2)
      // The pad keeps the bar clear of the top and bottom edges.
      g2d.fillRect(clipWidth - fillWidth, pad, fillWidth, b.height - pad * 2)
    }
    g2d.dispose()
  }
}
