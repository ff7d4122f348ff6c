package com.intellij.profiler.ui

import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.JBColor
import com.intellij.ui.TableViewSpeedSearch
import com.intellij.ui.components.JBTreeTable
import com.intellij.ui.table.TableView
import com.intellij.util.ui.UIUtil
import java.awt.Color
import java.awt.event.InputEvent
import javax.swing.JComponent

/** Background of the profiler's trees, tables and lists. */
@JvmField
val BACKGROUND: Color = JBColor.lazy { UIUtil.getTreeBackground() }

fun applyDefaultBackground(component: JComponent) {
  component.background = BACKGROUND
  if (component is JBTreeTable) {
    component.tree.background = BACKGROUND
    component.table.background = BACKGROUND
  }
}

/** Speed search over the rows of the table by the text [converter] makes of each item. */
fun <T> TableView<T>.filteringTableViewSpeedSearch(converter: (T) -> String?): TableViewSpeedSearch<T> =
  object : TableViewSpeedSearch<T>(this@filteringTableViewSpeedSearch, null) {
    override fun getItemText(element: T): String? = converter(element)
  }.apply { setupListeners() }

/** Whether the modifier that turns wheel scrolling into zooming is down (Cmd on macOS, Ctrl elsewhere). */
fun isZoomKeyDown(e: InputEvent): Boolean =
  if (SystemInfo.isMac) e.isMetaDown else e.isControlDown
