/*
 * Puts a label, hidden at first, above a wrapped component and updates it from tree selections.
 * The label appears only when the selected node is an event type with fewer kept events than the
 * recording holds. Callers wrap the events view and forward the tree's selection events to
 * updateForSelection.
 */
package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.profiler.ultimate.jfr.jmc.EventTypeNode
import com.intellij.profiler.ultimate.profilerMessage
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.event.TreeSelectionEvent

/** A notice above the events list when the selected event type has more events than were kept. */
class EventsCountExceededLimitComponent {
  private val label = JLabel().apply { isVisible = false }

  fun wrap(component: JComponent): JComponent = JPanel(BorderLayout()).apply {
    add(label, BorderLayout.NORTH)
    add(component, BorderLayout.CENTER)
  }

  fun updateForSelection(event: TreeSelectionEvent) {
    val node = event.path?.lastPathComponent as? EventTypeNode
    // A folder or an empty selection hides the label; an event type with 10000 kept of 25000
    // recorded shows it.
    label.isVisible = node != null && node.realCount > node.count
    // The text is rebuilt only while the label is shown, so a hidden label keeps its last text.
    if (node != null && label.isVisible) label.text = profilerMessage("jfr.ui.events.count.exceeded.limit", node.count, node.realCount)
  }
}
