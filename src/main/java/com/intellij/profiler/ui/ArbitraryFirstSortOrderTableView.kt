package com.intellij.profiler.ui

import com.intellij.ui.table.TableView
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.DefaultColumnInfoBasedRowSorter
import com.intellij.util.ui.ListTableModel
import javax.swing.RowSorter
import javax.swing.SortOrder
import javax.swing.table.TableModel

/** How a table shares its width among its columns. */
sealed class TableRowsProportionRule {
  /** The table's default. */
  object Default : TableRowsProportionRule()

  /** Every column but the first gets [otherColumnsProportion] of the width, the first one the rest. */
  class CustomFirst(val otherColumnsProportion: Float) : TableRowsProportionRule()
}

/**
 * A table whose columns are first sorted descending on a click when [descendingFirst] accepts their column info's class
 * (e.g. sizes and counts), ascending otherwise.
 */
open class ArbitraryFirstSortOrderTableView<T>(private val descendingFirst: (Class<out ColumnInfo<*, *>>) -> Boolean) : TableView<T>() {
  open val proportionRule: TableRowsProportionRule get() = TableRowsProportionRule.Default

  override fun setModel(dataModel: TableModel) {
    super.setModel(dataModel)
    @Suppress("UNCHECKED_CAST")
    if (dataModel is ListTableModel<*>) rowSorter = createRowSorter(dataModel as ListTableModel<T>)
  }

  override fun createRowSorter(model: ListTableModel<T>): RowSorter<out TableModel> = object : DefaultColumnInfoBasedRowSorter(model) {
    override fun toggleSortOrder(column: Int) {
      if (!isSortable(column) || sortKeys.firstOrNull()?.column == column) return super.toggleSortOrder(column)
      val order = if (descendingFirst(model.columnInfos[column].javaClass)) SortOrder.DESCENDING else SortOrder.ASCENDING
      sortKeys = listOf(RowSorter.SortKey(column, order))
    }
  }

  override fun doLayout() {
    val rule = proportionRule
    if (rule is TableRowsProportionRule.CustomFirst && columnCount > 1) {
      val other = (width * rule.otherColumnsProportion).toInt()
      for (i in 1 until columnCount) columnModel.getColumn(i).preferredWidth = other
      columnModel.getColumn(0).preferredWidth = (width - other * (columnCount - 1)).coerceAtLeast(other)
    }
    super.doLayout()
  }
}
