// Stand-in for the IntelliJ Platform: DefaultPsiElementCellRenderer, a list renderer showing PSI elements by name
package com.intellij.ide.util

import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.JList

open class DefaultPsiElementCellRenderer : DefaultListCellRenderer() {
  override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, selected: Boolean, focused: Boolean): Component {
    // Shows only the result of a no-argument getName, or toString when there is none, where the
    // platform's renderer also shows an icon and location.
    val name = value?.let { v -> v.javaClass.methods.firstOrNull { it.name == "getName" && it.parameterCount == 0 }?.invoke(v) } ?: value
    return super.getListCellRendererComponent(list, name?.toString(), index, selected, focused)
  }
}
