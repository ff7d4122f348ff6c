// Stand-in for the IntelliJ Platform: JBTable (a JTable with an empty text) and TableView (a table of a ListTableModel's items,
// rendered by its columns' renderers and sorted by their comparators)
package com.intellij.ui.table

import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.DefaultColumnInfoBasedRowSorter
import com.intellij.util.ui.ListTableModel
import com.intellij.util.ui.StatusText
import java.awt.Graphics
import javax.swing.JTable
import javax.swing.table.DefaultTableModel
import javax.swing.table.TableCellRenderer
import javax.swing.table.TableModel
import javax.swing.RowSorter

open class JBTable @JvmOverloads constructor(model: TableModel = DefaultTableModel()) : JTable(model) {
  val emptyText: StatusText = object : StatusText(this) {
    override fun isStatusVisible(): Boolean = this@JBTable.rowCount == 0
  }
  init { fillsViewportHeight = true; rowHeight = 22; setShowGrid(false) }
  /** The selection model's mode (JTable has only the setter). */
  @get:JvmName("getSelectionModeValue") @set:JvmName("setSelectionModeValue")
  var selectionMode: Int
    get() = selectionModel.selectionMode
    set(value) = setSelectionMode(value)
  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    emptyText.paint(this, g)
  }
}

open class TableView<Item> @JvmOverloads constructor(model: ListTableModel<Item> = ListTableModel(emptyArray<ColumnInfo<*, *>>(), ArrayList())) : JBTable(model) {
  init { setModelAndUpdateColumns(model) }

  @Suppress("UNCHECKED_CAST")
  val listTableModel: ListTableModel<Item> get() = super.getModel() as ListTableModel<Item>
  override fun getModel(): ListTableModel<Item> = listTableModel

  /** Sets the model, makes its columns and a sorter that compares items by the column infos' comparators. */
  open fun setModelAndUpdateColumns(model: ListTableModel<Item>) {
    super.setModel(model)
    createDefaultColumnsFromModel()
    rowSorter = createRowSorter(model)
  }

  protected open fun createRowSorter(model: ListTableModel<Item>): RowSorter<out TableModel> = DefaultColumnInfoBasedRowSorter(model)

  fun setMaxItemsForSizeCalculation(items: Int) = Unit

  fun getRow(row: Int): Item = listTableModel.getItem(convertRowIndexToModel(row))
  val items: List<Item> get() = listTableModel.items
  val selectedObject: Item? get() = selectedRow.takeIf { it >= 0 }?.let(::getRow)

  override fun getCellRenderer(row: Int, column: Int): TableCellRenderer {
    val info = listTableModel.columnInfos.getOrNull(convertColumnIndexToModel(column))
    @Suppress("UNCHECKED_CAST")
    val renderer = (info as ColumnInfo<Item, *>?)?.getRenderer(getRow(row))
    return renderer ?: super.getCellRenderer(row, column)
  }

}
