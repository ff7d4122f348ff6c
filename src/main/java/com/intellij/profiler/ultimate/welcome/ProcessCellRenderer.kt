/*
 * Draws process tree rows as a description label followed, with a gap of 5, by a "current" label
 * in the context-help colour. MyProcess rows show their display name and reveal that label only
 * for the current process. Any other value, such as a root node, shows its toString with the label
 * hidden.
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.profiler.ui.treetable.MouseAwareTreeCellRendererPanel
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.panels.HorizontalLayout
import com.intellij.ui.components.panels.Wrapper
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Component
import javax.swing.JComponent
import javax.swing.JTree

internal class ProcessCellRenderer(tree: Tree) : MouseAwareTreeCellRendererPanel(tree) {
  val wrapper: JComponent
  val description = JBLabel()
  val current = JBLabel(profilerMessage("ui.profiler.welcome.screen.processes.current"))

  init {
    layout = BorderLayout()
    isUpdateCursor = false
    wrapper = Wrapper(HorizontalLayout(5))
    wrapper.add(description)
    wrapper.add(current)
    current.foreground = UIUtil.getContextHelpForeground()
    add(wrapper)
  }

  override fun getTreeCellRendererComponent(
    tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean
  ): Component {
    // This single panel serves every row, so state left by the previous row is reset on each call.
    description.icon = null
    if (value is MyProcess) {
      description.text = value.displayName
      current.isVisible = value.isCurrentProcess
    }
    else {
      description.text = value.toString()
      current.isVisible = false
    }
    return this
  }

  /**
   * No child components are offered for highlighting.
   */
  override fun getHighlightables(): Array<JComponent> = emptyArray()
}
