// Stand-in for the IntelliJ Platform: ListTableModel (a table model of items, one ColumnInfo per column) and the row
// sorter that sorts it by the columns' comparators
package com.intellij.util.ui

import javax.swing.RowSorter
import javax.swing.SortOrder
import javax.swing.table.AbstractTableModel
import javax.swing.table.TableModel
import javax.swing.table.TableRowSorter

interface SortableColumnModel {
  val columnInfos: Array<ColumnInfo<*, *>>
  var isSortable: Boolean
  fun getRowValue(row: Int): Any?
  val defaultSortKey: RowSorter.SortKey?
}

/**
 * Items here can only be replaced as a whole through the items property, while the platform's
 * ListTableModel also offers addRow, insertRow and removeRow.
 */
@Suppress("UNCHECKED_CAST")
open class ListTableModel<Item>(
  columnInfos: Array<out ColumnInfo<*, *>>,
  items: List<Item> = ArrayList(),
  private val selectedColumn: Int = 0,
  private val sortOrder: SortOrder = SortOrder.ASCENDING,
) : AbstractTableModel(), SortableColumnModel {
  override var columnInfos: Array<ColumnInfo<*, *>> = arrayOf(*columnInfos)
    set(value) { field = value; fireTableStructureChanged() }
  override var isSortable = true
  var items: List<Item> = items.toList()
    set(value) { field = value.toList(); fireTableDataChanged() }

  override val defaultSortKey: RowSorter.SortKey?
    get() = if (selectedColumn in columnInfos.indices) RowSorter.SortKey(selectedColumn, sortOrder) else null

  fun getItem(row: Int): Item = items[row]
  override fun getRowValue(row: Int): Any? = items[row]

  override fun getRowCount(): Int = items.size
  override fun getColumnCount(): Int = columnInfos.size
  override fun getColumnName(column: Int): String = columnInfos[column].name ?: ""
  override fun getColumnClass(column: Int): Class<*> = columnInfos[column].columnClass
  override fun getValueAt(row: Int, column: Int): Any? = (columnInfos[column] as ColumnInfo<Item, *>).valueOf(items[row])
  override fun isCellEditable(row: Int, column: Int): Boolean = (columnInfos[column] as ColumnInfo<Item, *>).isCellEditable(items[row])
  override fun setValueAt(value: Any?, row: Int, column: Int) {
    (columnInfos[column] as ColumnInfo<Item, Any?>).setValue(items[row], value)
    fireTableCellUpdated(row, column)
  }
}

/** Sorts the rows of a [SortableColumnModel] by comparing its items with the column's comparator (else by the values). */
@Suppress("UNCHECKED_CAST")
open class DefaultColumnInfoBasedRowSorter(private val sortable: SortableColumnModel) : TableRowSorter<TableModel>(sortable as TableModel) {
  init {
    modelWrapper = object : ModelWrapper<TableModel, Int>() {
      override fun getModel(): TableModel = sortable as TableModel
      override fun getColumnCount(): Int = model.columnCount
      override fun getRowCount(): Int = model.rowCount
      override fun getValueAt(row: Int, column: Int): Any? = sortable.getRowValue(row)
      override fun getIdentifier(row: Int): Int = row
    }
    sortable.defaultSortKey?.let { sortKeys = listOf(it) }
  }

  override fun useToString(column: Int): Boolean = false
  override fun isSortable(column: Int): Boolean = sortable.isSortable && sortable.columnInfos[column].isSortable

  override fun getComparator(column: Int): Comparator<*> {
    val info = sortable.columnInfos[column] as ColumnInfo<Any?, Any?>
    return info.comparator ?: Comparator<Any?> { a, b ->
      val x = info.valueOf(a)
      val y = info.valueOf(b)
      when {
        x == null || y == null -> (x != null).compareTo(y != null)
        x is Comparable<*> && x.javaClass == y.javaClass -> (x as Comparable<Any>).compareTo(y)
        else -> x.toString().compareTo(y.toString())
      }
    }
  }
}
