/*
 * Defines a table column over the same (attribute, value) pairs as EventFieldColumn, but shows the
 * value half as text.
 */
package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.ui.ColoredTableCellRenderer
import com.intellij.util.ui.ColumnInfo

import javax.swing.JTable

import org.openjdk.jmc.common.item.IAttribute

class EventValueColumn internal constructor(name: String) : ColumnInfo<Pair<IAttribute<*>, *>, Any>(name) {
  /**
   * Returns the pair's value, which may itself be null; a null row also gives null.
   */
  override fun valueOf(item: Pair<IAttribute<*>, *>?) = item?.second
  override fun getRenderer(item: Pair<IAttribute<*>, *>?) = object : ColoredTableCellRenderer() {
    override fun customizeCellRenderer(
      table: JTable,
      value: Any?,
      selected: Boolean,
      hasFocus: Boolean,
      row: Int,
      column: Int) {
      // Unlike EventValueCellRenderer, this renderer adds no speed-search highlighting.
      append(getTypeHandlingValueString(value))
    }
  }
}
