// Stand-in for the IntelliJ Platform: CommonActionsManager (expand all / collapse all actions)
package com.intellij.ide

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import javax.swing.JComponent

open class CommonActionsManager {
  /**
   * The component argument is ignored here and the actions get no icon or shortcut, whereas the
   * platform's expand and collapse actions have both.
   */
  fun createExpandAllAction(expander: TreeExpander, component: JComponent?): AnAction =
    action("Expand All", null, expander::canExpand, expander::isExpandAllVisible, expander::expandAll)

  fun createCollapseAllAction(expander: TreeExpander, component: JComponent?): AnAction =
    action("Collapse All", null, expander::canCollapse, expander::isCollapseAllVisible, expander::collapseAll)

  private fun action(text: String, icon: javax.swing.Icon?, enabled: () -> Boolean, visible: () -> Boolean, perform: () -> Unit) =
    object : DumbAwareAction(text, null, icon) {
      override fun actionPerformed(e: AnActionEvent) = perform()
      override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = enabled()
        e.presentation.isVisible = visible()
      }
    }

  companion object {
    private val shared = CommonActionsManager()
    @JvmStatic fun getInstance(): CommonActionsManager = shared
  }
}
