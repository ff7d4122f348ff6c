/*
 * Draws each recent-snapshot row as a name label plus a close icon, and turns a left press on that
 * icon into removing the snapshot from history and refreshing the tree. One panel paints every
 * row, so each render resets the label, tooltip and icon first. The base class tracks hover; the
 * close label is the only highlightable part, and the highlighted component and value decide the
 * icon drawn and what a press removes.
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.icons.AllIcons
import com.intellij.profiler.api.ProfileHistoryConfiguration
import com.intellij.profiler.api.ProfilerDumpDescriptor
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.profiler.ui.treetable.MouseAwareTreeCellRendererPanel
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.panels.HorizontalLayout
import com.intellij.util.ui.JBUI

import java.awt.Component
import java.awt.event.MouseEvent

import javax.swing.JComponent
import javax.swing.JTree

class SnapshotCellRenderer(private val owner: WelcomeScreenPanel.MySnapshotTree) : MouseAwareTreeCellRendererPanel(owner) {
  val close = JBLabel(AllIcons.Actions.Close)
  val description = JBLabel()
  val highlighters: Array<JComponent> = arrayOf(close)

  override fun getHighlightables(): Array<JComponent> {
    return highlighters
  }

  init {
    layout = HorizontalLayout(8)
    isUpdateCursor = false
    add(description)
    description.border = JBUI.Borders.emptyLeft(8)
    add(close)
    close.toolTipText = profilerMessage("ui.profiler.welcome.screen.tooltips.close")
  }

  override fun getTreeCellRendererComponent(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean): Component {
    val file = (value as? ProfilerDumpDescriptor)?.file

    // A snapshot whose file is gone is shown disabled
    description.isEnabled = file == null || file.exists()
    // Reset on every row because the same panel instance is reused; a non-descriptor value leaves
    // the text empty.
    description.text = ""
    toolTipText = null
    // The close icon shows only on the selected row.
    close.isVisible = selected

    val highlightedIcon = if (ExperimentalUI.isNewUI()) AllIcons.Actions.CloseHovered else AllIcons.Actions.CloseDarkGrey

    // A hovered close icon gets the highlighted variant, which differs between the new and classic
    // UI.
    close.icon = if (highlightedComponent == close) {
      highlightedIcon
    } else {
      AllIcons.Actions.Close
    }

    if (value is ProfilerDumpDescriptor) {
      description.text = value.name
    }

    return this
  }

  // A left click on the close icon removes the snapshot from the history
  override fun mousePressed(event: MouseEvent) {
    if (event.button == MouseEvent.BUTTON1) {
      if (highlightedComponent == close) {
        highlightedValue?.let { value ->
          owner.apply {
            ProfilerUsageTriggerCollector.logWelcomePanelInteraction(project, ProfilerUsageTriggerCollector.WelcomePanelActionFusDescriptor.HIDE_RECENT_CLICK)
            ProfileHistoryConfiguration.getInstance(project).remove((value as ProfilerDumpDescriptor).file)
            onUpdate()
          }
          // Marked consumed so later mouse handlers can skip this press; a press with no
          // highlighted value is left alone.
          event.consume()
        }
      }
    }
  }
}
