/*
 * Renders the event-type tree: each cell shows the node's name, and event types also show their
 * recorded event count in grey.
 */
package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.profiler.ultimate.jfr.jmc.EventTypeFolderNode
import com.intellij.profiler.ultimate.jfr.jmc.EventTypeNode
import com.intellij.ui.ColoredTreeCellRenderer
import com.intellij.ui.SimpleTextAttributes
import javax.swing.JTree

/** Shows event types with their event counts, folders by name. */
class EventTypeCellRenderer : ColoredTreeCellRenderer() {
  override fun customizeCellRenderer(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean) {
    append(nodeName(value))
    // The grey number is realCount, the recording's total, which can exceed the number of events
    // kept for the list.
    if (value is EventTypeNode) append("  ${value.realCount}", SimpleTextAttributes.GRAYED_ATTRIBUTES)
  }

  companion object {
    /**
     * Unknown node kinds fall back to toString, and null to an empty string.
     */
    fun nodeName(node: Any?): String = when (node) {
      is EventTypeNode -> node.type.name
      is EventTypeFolderNode -> node.name
      else -> node?.toString() ?: ""
    }
  }
}
