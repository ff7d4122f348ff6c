// Stand-in for the IntelliJ Platform: UIUtil and NamedColorUtil (the look and feel's colors, EDT helpers, component walks)
package com.intellij.util.ui

import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Font
import javax.swing.JComponent
import javax.swing.SwingUtilities
import javax.swing.UIManager

object UIUtil {
  private fun color(key: String, default: Color): Color = UIManager.getColor(key) ?: default

  @JvmStatic fun getPanelBackground(): Color = color("Panel.background", Color(0xF2F2F2))
  @JvmStatic fun getEditorPaneBackground(): Color = color("EditorPane.background", Color.WHITE)
  @JvmStatic fun getLabelForeground(): Color = color("Label.foreground", Color.BLACK)
  @JvmStatic fun getLabelDisabledForeground(): Color = color("Label.disabledForeground", Color.GRAY)
  @JvmStatic fun getContextHelpForeground(): Color = Color(0x8C8C8C)
  @JvmStatic fun getInactiveTextColor(): Color = Color(0x8C8C8C)
  @JvmStatic fun getErrorForeground(): Color = Color(0xC7222D)
  @JvmStatic fun getLabelFont(): Font = UIManager.getFont("Label.font") ?: Font(Font.DIALOG, Font.PLAIN, 13)
  @JvmStatic fun getToolTipBackground(): Color = color("ToolTip.background", Color(0xF7F7F7))
  @JvmStatic fun getToolTipForeground(): Color = color("ToolTip.foreground", Color.BLACK)
  @JvmStatic fun getTableBackground(): Color = color("Table.background", Color.WHITE)
  @JvmStatic fun getTableBackground(selected: Boolean, focused: Boolean): Color = if (selected) getTableSelectionBackground(focused) else getTableBackground()
  @JvmStatic fun getTableForeground(): Color = color("Table.foreground", Color.BLACK)
  @JvmStatic fun getTableForeground(selected: Boolean, focused: Boolean): Color = if (selected) getTableSelectionForeground(focused) else getTableForeground()
  @JvmStatic fun getTableSelectionBackground(focused: Boolean): Color = if (focused) color("Table.selectionBackground", Color(0x2675BF)) else Color(0xD5D5D5)
  @JvmStatic fun getTableSelectionForeground(focused: Boolean): Color = if (focused) color("Table.selectionForeground", Color.WHITE) else getTableForeground()
  @JvmStatic fun getTreeBackground(): Color = color("Tree.background", Color.WHITE)
  @JvmStatic fun getTreeForeground(): Color = color("Tree.textForeground", Color.BLACK)
  @JvmStatic fun getTreeForeground(selected: Boolean, focused: Boolean): Color = if (selected) getTreeSelectionForeground(focused) else getTreeForeground()
  @JvmStatic fun getTreeSelectionBackground(focused: Boolean): Color = getTableSelectionBackground(focused)
  @JvmStatic fun getTreeSelectionForeground(focused: Boolean): Color = getTableSelectionForeground(focused)
  @JvmStatic fun getListBackground(): Color = color("List.background", Color.WHITE)
  @JvmStatic fun getListBackground(selected: Boolean, focused: Boolean): Color = if (selected) getListSelectionBackground(focused) else getListBackground()
  @JvmStatic fun getListForeground(): Color = color("List.foreground", Color.BLACK)
  @JvmStatic fun getListForeground(selected: Boolean, focused: Boolean): Color = if (selected) getListSelectionForeground(focused) else getListForeground()
  @JvmStatic fun getListSelectionBackground(focused: Boolean): Color = getTableSelectionBackground(focused)
  @JvmStatic fun getListSelectionForeground(focused: Boolean): Color = getTableSelectionForeground(focused)
  @JvmStatic fun isUnderDarcula(): Boolean = false

  @JvmStatic fun invokeLaterIfNeeded(runnable: Runnable) =
    if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeLater(runnable)

  @JvmStatic fun invokeAndWaitIfNeeded(runnable: Runnable) =
    if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeAndWait(runnable)

  /** Sets a client property keyed by [key] (e.g. a [com.intellij.openapi.util.Key]). */
  @JvmStatic fun putClientProperty(component: JComponent, key: Any, value: Any?) = component.putClientProperty(key, value)

  @JvmStatic fun forEachComponentInHierarchy(component: Component, action: (Component) -> Unit) {
    action(component)
    if (component is Container) component.components.forEach { forEachComponentInHierarchy(it, action) }
  }

  @JvmStatic fun setEnabled(component: Component, enabled: Boolean, recursively: Boolean) =
    if (recursively) forEachComponentInHierarchy(component) { it.isEnabled = enabled } else component.isEnabled = enabled

  @JvmStatic fun <T> getParentOfType(cls: Class<out T>, component: Component?): T? =
    generateSequence(component) { it.parent }.firstOrNull { cls.isInstance(it) }?.let { cls.cast(it) }
}

object NamedColorUtil {
  @JvmStatic fun getBoundsColor(): Color = Color(0xD1D1D1)
  @JvmStatic fun getInactiveTextColor(): Color = UIUtil.getInactiveTextColor()
  @JvmStatic fun getErrorForeground(): Color = UIUtil.getErrorForeground()
}

object EDT {
  @JvmStatic fun isCurrentThreadEdt(): Boolean = SwingUtilities.isEventDispatchThread()
  @JvmStatic fun assertIsEdt() = check(isCurrentThreadEdt()) { "Access is allowed from the event dispatch thread only" }
}
