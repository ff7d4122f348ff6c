/*
 * Renders a table cell as the text from getTypeHandlingValueString and highlights any speed-search
 * match in it.
 */
package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.ui.ColoredTableCellRenderer
import com.intellij.ui.speedSearch.SpeedSearchUtil

import javax.swing.JTable

class EventValueCellRenderer internal constructor() : ColoredTableCellRenderer() {
  override fun customizeCellRenderer(
    table: JTable,
    value: Any?,
    selected: Boolean,
    hasFocus: Boolean,
    row: Int,
    column: Int) {
    append(getTypeHandlingValueString(value))
    // Highlighting runs after append because it works on the text already appended, and selected
    // is passed so the highlight suits the selection state.
    SpeedSearchUtil.applySpeedSearchHighlighting(table, this, true, selected)
  }
}
