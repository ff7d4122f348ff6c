/*
 * Opens the object view for the type selected in the class histogram table, triggered by Enter or
 * a double left click on the table. The action is enabled only while a row is selected, and its
 * update runs on the EDT because it reads the Swing table's selection.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.MouseShortcut
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.profiler.ultimate.hprof.api.MuiType
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import javax.swing.KeyStroke

internal class OpenObjectViewAction<T : MuiType>(private val histogramPanel: ClassHistogramPanel<T, *>, text: String) : DumbAwareAction(text) {
  init {
    CustomShortcutSet(
      KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), null),
      MouseShortcut(MouseEvent.BUTTON1, 0, 2)
    ).let {
      registerCustomShortcutSet(it, histogramPanel.table, histogramPanel.topLevelComponent)
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val row = histogramPanel.table.selectedRow
    if (row >= 0) {
      @Suppress("UNCHECKED_CAST")
      val type = histogramPanel.table.model.getItem(histogramPanel.table.convertRowIndexToModel(row)) as T
      histogramPanel.openObjectView(type)
    }
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = histogramPanel.table.selectedRow >= 0
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.EDT
  }
}
