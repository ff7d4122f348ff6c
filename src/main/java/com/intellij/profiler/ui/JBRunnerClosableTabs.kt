// Plain stand-in for the heavy closable tabs view: shows its tabs in a tabbed pane, each with a close button.
package com.intellij.profiler.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.ui.tabs.TabInfo
import java.awt.FlowLayout
import java.awt.Insets
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTabbedPane

class JBRunnerClosableTabs(@Suppress("unused") private val project: Project, @Suppress("unused") private val parent: Disposable) : JTabbedPane() {
  fun addTab(info: TabInfo): TabInfo {
    val component = info.component
    addTab(info.text, component)
    // The tab title is replaced by a label with a close button. The index is looked up from the
    // component that was just added.
    setTabComponentAt(indexOfComponent(component), JPanel(FlowLayout(FlowLayout.LEFT, 2, 0)).apply {
      isOpaque = false
      add(JLabel(info.text))
      add(JButton("×").apply {
        margin = Insets(0, 2, 0, 2)
        isBorderPainted = false
        isContentAreaFilled = false
        // The tab is removed by its component, so the button still works after other tabs shift
        // the indices.
        addActionListener { this@JBRunnerClosableTabs.remove(component) }
      })
    })
    return info
  }
}
