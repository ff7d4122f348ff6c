// Stand-in for the IntelliJ Platform: UIUtil and NamedColorUtil (the look and feel's colors, EDT helpers, component walks)
package com.intellij.util.ui

import java.awt.Color
import java.awt.Component
import java.awt.Container
import javax.swing.JComponent
import javax.swing.SwingUtilities
import javax.swing.UIManager

object UIUtil {
  private fun color(key: String, default: Color): Color = UIManager.getColor(key) ?: default

  @JvmStatic fun getPanelBackground(): Color = color("Panel.background", Color(0xF2F2F2))
  @JvmStatic fun getEditorPaneBackground(): Color = color("EditorPane.background", Color.WHITE)
  @JvmStatic fun getLabelDisabledForeground(): Color = color("Label.disabledForeground", Color.GRAY)
  /**
   * A fixed color whatever the look and feel, whereas the platform takes this color from the
   * current theme.
   */
  @JvmStatic fun getContextHelpForeground(): Color = Color(0x8C8C8C)
  @JvmStatic fun getInactiveTextColor(): Color = Color(0x8C8C8C)
  @JvmStatic fun getTableForeground(): Color = color("Table.foreground", Color.BLACK)
  @JvmStatic fun getTableForeground(selected: Boolean, focused: Boolean): Color = if (selected) getTableSelectionForeground(focused) else getTableForeground()
  /**
   * When unfocused, a fixed gray is returned without consulting UIManager, whereas the platform
   * takes the unfocused selection color from the theme.
   */
  @JvmStatic fun getTableSelectionBackground(focused: Boolean): Color = if (focused) color("Table.selectionBackground", Color(0x2675BF)) else Color(0xD5D5D5)
  @JvmStatic fun getTableSelectionForeground(focused: Boolean): Color = if (focused) color("Table.selectionForeground", Color.WHITE) else getTableForeground()
  @JvmStatic fun getTreeBackground(): Color = color("Tree.background", Color.WHITE)
  @JvmStatic fun getTreeForeground(): Color = color("Tree.textForeground", Color.BLACK)
  @JvmStatic fun getTreeSelectionForeground(focused: Boolean): Color = getTableSelectionForeground(focused)

  @JvmStatic fun invokeLaterIfNeeded(runnable: Runnable) =
    if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeLater(runnable)

  /** Sets a client property keyed by [key] (e.g. a [com.intellij.openapi.util.Key]). */
  @JvmStatic fun putClientProperty(component: JComponent, key: Any, value: Any?) = component.putClientProperty(key, value)

  @JvmStatic fun forEachComponentInHierarchy(component: Component, action: (Component) -> Unit) {
    action(component)
    if (component is Container) component.components.forEach { forEachComponentInHierarchy(it, action) }
  }
}

object NamedColorUtil {
  @JvmStatic fun getBoundsColor(): Color = Color(0xD1D1D1)
  @JvmStatic fun getInactiveTextColor(): Color = UIUtil.getInactiveTextColor()
}

object EDT {
  @JvmStatic fun isCurrentThreadEdt(): Boolean = SwingUtilities.isEventDispatchThread()
  @JvmStatic fun assertIsEdt() = check(isCurrentThreadEdt()) { "Access is allowed from the event dispatch thread only" }
}
