package com.intellij.profiler.ui.treetable

import com.intellij.ui.components.JBTreeTable
import java.awt.Component
import javax.swing.JTable
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.TableCellRenderer

/** The renderer of the table part of a tree table: plain text, no focus border, the tree's row colors. */
open class DefaultTreeTableCellRenderer : DefaultTableCellRenderer() {
  override fun getTableCellRendererComponent(table: JTable?, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component =
    super.getTableCellRendererComponent(table, value, isSelected, false, row, column)

  companion object {
    /** Makes the default renderer of [treeTable]'s table the one [customizer] builds around [DefaultTreeTableCellRenderer]. */
    @JvmStatic
    fun install(treeTable: JBTreeTable, customizer: (TableCellRenderer) -> TableCellRenderer) {
      treeTable.table.setDefaultRenderer(Any::class.java, customizer(DefaultTreeTableCellRenderer()))
    }
  }
}
