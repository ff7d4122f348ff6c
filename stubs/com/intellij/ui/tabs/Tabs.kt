// Stand-in for the IntelliJ Platform: TabInfo, a tab (component, title, icon, side component) of JBRunnerTabs
package com.intellij.ui.tabs

import javax.swing.Icon
import javax.swing.JComponent

open class TabInfo(component: JComponent) {
  /** Told when the tab's title changes. */
  var onChange: ((TabInfo) -> Unit)? = null
  val component: JComponent = component
  @set:JvmName("setTextValue") var text: String = ""
  @set:JvmName("setIconValue") var icon: Icon? = null
  @set:JvmName("setSideComponentValue") var sideComponent: JComponent? = null

  fun setText(text: String): TabInfo = apply { this.text = text; onChange?.invoke(this) }
  fun setIcon(icon: Icon?): TabInfo = apply { this.icon = icon; onChange?.invoke(this) }
  fun setSideComponent(component: JComponent?): TabInfo = apply { sideComponent = component }
  override fun toString(): String = text
}
