/*
 * Draws process table header cells in bold with horizontal padding of WelcomeScreenPanel.INDENT.
 * Each cell is aligned like the MyColumns entry whose name matches the header text, and left when
 * none matches.
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.util.ui.JBUI
import java.awt.Component
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.SwingConstants
import javax.swing.border.Border
import javax.swing.table.DefaultTableCellRenderer

internal class ProcessTableHeaderRenderer : DefaultTableCellRenderer() {

  override fun getTableCellRendererComponent(
    table: JTable?,
    value: Any?,
    isSelected: Boolean,
    hasFocus: Boolean,
    row: Int,
    column: Int
  ): Component {
    val result = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column)
    if (result is JComponent) {
      result.font = result.font.deriveFont(Font.BOLD)
      // Goes through super because this class's own setBorder discards every value.
      super.setBorder(JBUI.Borders.empty(0, WelcomeScreenPanel.INDENT))
    }
    if (result is JLabel) {
      // Header values that are not Strings become null here and so end up left-aligned.
      val header = WelcomeScreenPanel.MyColumns.findColumnByName(value as? String)
      super.setHorizontalAlignment(header?.getHorizontalAlignment() ?: SwingConstants.LEFT)
    }
    return result
  }

  // Border and alignment are only set from the renderer itself via super; outside changes are ignored
  override fun setBorder(border: Border?) {}
  override fun setHorizontalAlignment(alignment: Int) {}
}
