/*
 * Speed search for a table of events that matches against the text of every column in a row.
 */
package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.ui.TableViewSpeedSearch
import com.intellij.ui.table.TableView
import com.intellij.util.ui.ColumnInfo
import org.openjdk.jmc.common.item.IItem

class EventsListSpeedSearch internal constructor(private val table: TableView<IItem>) : TableViewSpeedSearch<IItem>(table, null) {
  /**
   * Each column's value is turned into a string, with null becoming "null", and the results are
   * joined with the default comma separator, so a query can match any column.
   */
  override fun getItemText(element: IItem) =
    table.listTableModel.columnInfos.joinToString { @Suppress("UNCHECKED_CAST") (it as ColumnInfo<IItem, *>).valueOf(element).toString() }
}
