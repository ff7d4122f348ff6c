// Stand-in for the IntelliJ Platform: JBRunnerTabs, TabInfos in a tabbed pane (a tab's side component is shown above its
// content, at the right)
package com.intellij.execution.ui.layout.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.tabs.TabInfo
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTabbedPane

/**
 * Built on Swing's JTabbedPane in this stub, whereas the platform's runner tabs are their own tab
 * component, not a JTabbedPane.
 */
open class JBRunnerTabs(val project: Project?, parentDisposable: Disposable) : JTabbedPane(), Disposable {
  private val infos = ArrayList<TabInfo>()

  init { Disposer.register(parentDisposable, this) }

  @JvmOverloads fun addTab(info: TabInfo, index: Int = infos.size): TabInfo {
    val i = index.coerceIn(0, infos.size)
    infos.add(i, info)
    info.onChange = ::updateTab
    insertTab(info.text, info.icon, view(info), null, i)
    return info
  }

  private fun view(info: TabInfo): JComponent = info.sideComponent?.let { side ->
    JPanel(BorderLayout()).apply {
      add(JPanel(BorderLayout()).apply { add(side, BorderLayout.EAST) }, BorderLayout.NORTH)
      add(info.component, BorderLayout.CENTER)
    }
  } ?: info.component

  private fun updateTab(info: TabInfo) {
    val i = infos.indexOf(info).takeIf { it >= 0 } ?: return
    setTitleAt(i, info.text)
    setIconAt(i, info.icon)
    setComponentAt(i, view(info))
  }

  val tabs: List<TabInfo> get() = infos.toList()
  fun select(info: TabInfo, requestFocus: Boolean) {
    selectedIndex = infos.indexOf(info).takeIf { it >= 0 } ?: return
    if (requestFocus) info.component.requestFocusInWindow()
  }

  override fun dispose() = Unit
}
