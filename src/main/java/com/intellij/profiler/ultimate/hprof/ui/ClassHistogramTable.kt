/*
 * Shows the snapshot's types in a table whose columns come from the histogram panel, initially
 * sorted descending by shallow size, with the descendingFirst rule handed to the base view and a
 * fixed row height taken from the panel.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ui.ArbitraryFirstSortOrderTableView
import com.intellij.profiler.ui.TableRowsProportionRule
import com.intellij.profiler.ultimate.hprof.api.MuiType
import com.intellij.profiler.ultimate.hprof.api.collectTypes
import com.intellij.util.ui.ListTableModel
import javax.swing.SortOrder

internal class ClassHistogramTable(histogramPanel: ClassHistogramPanel<*, *>, descendingFirst: SortsDescendingFirst) : ArbitraryFirstSortOrderTableView<MuiType>(descendingFirst) {
  init {
    // The sort column is located by its position in the panel's column list, so the shallow size
    // column must be one of those columns.
    model = ListTableModel(
      histogramPanel.columns,
      histogramPanel.snapshot.collectTypes(),
      histogramPanel.columns.indexOf(histogramPanel.shallowSizeColumn),
      SortOrder.DESCENDING
    )
  }

  override fun getRowHeight() = ClassHistogramPanel.ROW_HEIGHT

  override val proportionRule: TableRowsProportionRule = TableRowsProportionRule.CustomFirst(0.15f)
}
