/*
 * Renders a class-name table cell, drawing the package prefix in regular font and the simple name
 * in bold, then highlighting speed-search matches in the rendered text.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.openapi.util.text.StringUtil
import com.intellij.profiler.ultimate.hprof.api.MuiType
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.ui.ColoredTableCellRenderer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.speedSearch.SpeedSearchUtil
import com.intellij.util.ui.UIUtil

import javax.swing.JTable

class ClassNameCellRenderer : ColoredTableCellRenderer() {
  override fun customizeCellRenderer(
    table: JTable,
    value: Any?,
    selected: Boolean,
    hasFocus: Boolean,
    row: Int,
    column: Int
  ) {
    // The background is set before the type check, so a cell whose value is not a type is left
    // empty but still shows the selection or table background.
    background = if (selected) UIUtil.getTableSelectionBackground(table.hasFocus()) else table.background
    val type = value as? MuiType ?: return
    val text = type.name ?: profilerMessage("hprof.stub.unknown.class")
    // package part in regular font, simple class name in bold
    val index = StringUtil.lastIndexOf(text, '.', 0, text.length)
    // An index of 0 or -1 means there is no package part; for example, "java.util.List" gives
    // index 9, so "java.util." is appended in regular font.
    if (index > 0) {
      val packageName = substring(text, 0, index + 1)
      append(packageName, SimpleTextAttributes.REGULAR_ATTRIBUTES)
    }
    // With no dot, index + 1 is 0, so the whole name is bold; in the example above, this yields
    // "List".
    val className = substring(text, index + 1, text.length)
    append(className, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
    // This runs after both appends so that highlighting can match across the package and class
    // fragments.
    SpeedSearchUtil.applySpeedSearchHighlighting(table, this, false, selected)
  }
}
