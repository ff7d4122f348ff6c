// Stand-in for the IntelliJ Platform: JBPopupFactory and popups (shown as Swing popup menus)
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionPopupMenu
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.ui.awt.RelativePoint
import java.awt.Component
import java.awt.KeyboardFocusManager
import java.awt.Point
import javax.swing.JComponent
import javax.swing.JPopupMenu

interface JBPopup {
  val content: JComponent
  val isVisible: Boolean
  fun show(point: RelativePoint)
  fun showUnderneathOf(component: Component)
  fun cancel()
}

interface ListPopup : JBPopup

/** A popup that is a Swing popup menu. */
open class MenuPopup(val menu: JPopupMenu) : ListPopup {
  override val content: JComponent get() = menu
  override val isVisible: Boolean get() = menu.isVisible
  override fun show(point: RelativePoint) = menu.show(point.component, point.point.x, point.point.y)
  override fun showUnderneathOf(component: Component) = menu.show(component, 0, component.height)
  override fun cancel() { menu.isVisible = false }
}

open class JBPopupFactory {
  /** A popup menu of [actionGroup]'s actions, updated and performed in [dataContext]. */
  fun createActionGroupPopup(title: String?, actionGroup: ActionGroup, dataContext: DataContext, showNumbers: Boolean,
                             disposeCallback: Runnable?, maxRowCount: Int): ListPopup {
    // The arguments showNumbers and maxRowCount are ignored: the actions come as a Swing popup
    // menu, not as IntelliJ's list popup with numbered rows and limited height.
    val menu = ActionPopupMenu("popup", actionGroup, dataContext).component
    if (!title.isNullOrEmpty()) menu.label = title
    if (disposeCallback != null) menu.addPopupMenuListener(object : javax.swing.event.PopupMenuListener {
      override fun popupMenuWillBecomeVisible(e: javax.swing.event.PopupMenuEvent) {}
      // The callback runs every time the menu hides, so a menu shown twice runs it twice, whereas
      // IntelliJ runs it once when the popup is disposed.
      override fun popupMenuWillBecomeInvisible(e: javax.swing.event.PopupMenuEvent) = disposeCallback.run()
      override fun popupMenuCanceled(e: javax.swing.event.PopupMenuEvent) {}
    })
    return MenuPopup(menu)
  }

  /** Below the context component's selection (or its middle); else the middle of the focused window. */
  fun guessBestPopupLocation(dataContext: DataContext): RelativePoint {
    val component = dataContext.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT)
      ?: KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
      ?: return RelativePoint.fromScreen(Point(0, 0))
    val selection = when (component) {
      is javax.swing.JTree -> component.selectionPath?.let(component::getPathBounds)
      is javax.swing.JList<*> -> component.selectedIndex.takeIf { it >= 0 }?.let { component.getCellBounds(it, it) }
      is javax.swing.JTable -> component.selectedRow.takeIf { it >= 0 }?.let { component.getCellRect(it, 0, true) }
      else -> null
    }
    return if (selection != null) RelativePoint(component, Point(selection.x, selection.y + selection.height))
    else RelativePoint.getCenterOf(component)
  }

  companion object {
    private val shared = JBPopupFactory()
    @JvmStatic fun getInstance(): JBPopupFactory = shared
  }
}
