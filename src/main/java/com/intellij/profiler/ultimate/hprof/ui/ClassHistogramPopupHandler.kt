/*
 * Shows the class histogram context menu whenever a popup is triggered on a component.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.ui.PopupHandler

import java.awt.Component

class ClassHistogramPopupHandler(private val popup: DefaultActionGroup) : PopupHandler() {
  override fun invokePopup(comp: Component?, x: Int, y: Int) {
    // A new popup menu is built from the stored action group on each call, registered under the
    // ClassHistogramPanel place, and shown at the trigger point.
    ActionManager.getInstance().createActionPopupMenu("ClassHistogramPanel", popup)
      .component.show(comp, x, y)
  }
}
