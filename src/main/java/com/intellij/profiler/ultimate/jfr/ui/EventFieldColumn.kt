/*
 * Defines a table column over (attribute, value) pairs that shows only the attribute, by its name.
 */
package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.ui.ColoredTableCellRenderer
import com.intellij.util.ui.ColumnInfo

import javax.swing.JTable

import org.openjdk.jmc.common.item.IAttribute

class EventFieldColumn internal constructor(name: String) : ColumnInfo<Pair<IAttribute<*>, *>, IAttribute<*>>(name) {
  /**
   * Takes the attribute half of the pair; a null row gives null.
   */
  override fun valueOf(item: Pair<IAttribute<*>, *>?) = item?.first
  override fun getRenderer(item: Pair<IAttribute<*>, *>?) = object : ColoredTableCellRenderer() {
    override fun customizeCellRenderer(
      table: JTable,
      value: Any?,
      selected: Boolean,
      hasFocus: Boolean,
      row: Int,
      column: Int) {
      // The value here is what valueOf returned, which is the pair's IAttribute, so only its name
      // is appended.
      append((value as IAttribute<*>).name)
    }
  }
}
