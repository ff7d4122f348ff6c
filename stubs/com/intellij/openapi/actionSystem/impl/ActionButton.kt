// Stand-in for the IntelliJ Platform: ActionButton, the button of an action in a toolbar
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionPopupMenu
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Toggleable
import com.intellij.openapi.util.Key
import com.intellij.ide.DataManager
import com.intellij.util.ui.EmptyIcon
import java.awt.Dimension
import javax.swing.JToggleButton

/** Shows the action's presentation (icon and text); clicking updates and performs it, or opens a popup group's menu. */
open class ActionButton(val action: AnAction, var presentation: Presentation, val place: String, minimumSize: Dimension?) : JToggleButton() {
  var dataContextProvider: () -> DataContext = { DataManager.getInstance().getDataContext(this) }

  init {
    isFocusable = false
    if (minimumSize != null) this.minimumSize = minimumSize
    addActionListener {
      update()
      if (presentation.isEnabled) {
        val context = dataContextProvider()
        if (action is ActionGroup) ActionPopupMenu(place, action, context).component.show(this, 0, height)
        else action.actionPerformed(AnActionEvent(null, context, place, presentation))
      }
      update()
    }
    update()
  }

  /** Runs the action's update and shows the resulting presentation. */
  fun update() {
    val e = AnActionEvent(null, dataContextProvider(), place, action.templatePresentation.clone())
    try { action.update(e) } catch (t: Throwable) { com.intellij.openapi.diagnostic.Logger.getInstance(ActionButton::class.java).warn(t) }
    presentation = e.presentation
    icon = presentation.icon?.takeIf { it !is EmptyIcon }
    // Shows text when there is no icon, which the platform's ActionButton does not do; its
    // subclass ActionButtonWithText does.
    text = if (icon != null) null else presentation.text ?: if (action is ActionGroup) "…" else null
    toolTipText = presentation.text
    isEnabled = presentation.isEnabled
    isVisible = presentation.isVisible
    isSelected = Toggleable.isSelected(presentation)
  }

  companion object {
    @JvmField val HIDE_DROPDOWN_ICON: Key<Boolean> = Key.create("HIDE_DROPDOWN_ICON")
  }
}
