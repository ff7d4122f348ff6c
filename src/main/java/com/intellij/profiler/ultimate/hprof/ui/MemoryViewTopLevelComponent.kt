/*
 * Lays out a heap snapshot's views as tabs, each split side by side with the main view on the left
 * and details on the right. Both addTab variants go through add, which also selects the new tab.
 * Only closable tabs get a header with a close button.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.ui.OnePixelSplitter
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Insets
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTabbedPane

/** The view of a heap snapshot: tabs (class histogram, object views), each its main view with details on the right. */
class MemoryViewTopLevelComponent(val project: Project) : JPanel(BorderLayout()), Disposable {
  private val tabs = JTabbedPane()

  init {
    add(tabs, BorderLayout.CENTER)
  }

  fun addTab(tab: MemoryViewComponentTab, focus: JComponent? = null) {
    add(tab.getTabName(), tab.createCenterComponent(), tab.createRightComponent(), null)
    // Focus is requested after add has already selected the new tab.
    focus?.requestFocusInWindow()
  }

  fun addTab(tab: MemoryViewComponentTab.Closable) = add(tab.tabName, tab.createCenterComponent(), tab.createRightComponent(), tab::onClose)

  private fun add(name: String, center: JComponent, right: JComponent, onClose: (() -> Unit)?) {
    // The main view takes 55% of the width.
    val splitter = OnePixelSplitter(false, 0.55f)
    splitter.firstComponent = center
    splitter.secondComponent = right
    tabs.addTab(name, splitter)
    if (onClose != null) {
      tabs.setTabComponentAt(tabs.indexOfComponent(splitter), JPanel(FlowLayout(FlowLayout.LEFT, 2, 0)).apply {
        isOpaque = false
        add(JLabel(name))
        add(JButton("×").apply {
          margin = Insets(0, 2, 0, 2)
          isBorderPainted = false
          isContentAreaFilled = false
          addActionListener {
            // The tab is removed before the callback, so onClose runs after the view is gone.
            tabs.remove(splitter)
            onClose()
          }
        })
      })
    }
    tabs.selectedComponent = splitter
  }

  override fun dispose() {
    tabs.removeAll()
  }
}
