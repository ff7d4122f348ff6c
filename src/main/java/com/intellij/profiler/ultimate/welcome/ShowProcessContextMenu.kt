/*
 * Opens the tree's actions as a popup menu at the mouse event's position within its component,
 * under the place name "ProfilerHomeTabTreePopup".
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.openapi.actionSystem.ActionManager
import java.awt.event.MouseEvent

internal class ShowProcessContextMenu(private val tree: WelcomeScreenPanel.MyProcessesTree, private val panel: WelcomeScreenPanel) : (MyProcess, MouseEvent) -> Unit {
  override fun invoke(process: MyProcess, event: MouseEvent) {
    val popupMenu =
      ActionManager.getInstance().createActionPopupMenu("ProfilerHomeTabTreePopup", tree.actions).component
    // The panel's mouseMotionListener also acts as the popup's listener, so it hears when the menu
    // shows and hides.
    popupMenu.addPopupMenuListener(panel.mouseMotionListener)
    popupMenu.show(event.component, event.x, event.y)
  }
}
