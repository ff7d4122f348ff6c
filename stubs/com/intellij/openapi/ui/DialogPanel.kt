// Stand-in for the IntelliJ Platform: DialogPanel, a panel whose apply/reset/isModified run the callbacks its bindings
// registered
package com.intellij.openapi.ui

import java.awt.LayoutManager
import javax.swing.JComponent
import javax.swing.JPanel

open class DialogPanel @JvmOverloads constructor(layout: LayoutManager? = null) : JPanel(layout) {
  var applyCallbacks: Map<JComponent?, List<() -> Unit>> = emptyMap()
  var resetCallbacks: Map<JComponent?, List<() -> Unit>> = emptyMap()
  var isModifiedCallbacks: Map<JComponent?, List<() -> Boolean>> = emptyMap()

  /**
   * Runs every apply callback here; the IDE's DialogPanel applies only components whose isModified
   * callbacks report a change, and runs the null-keyed callbacks last.
   */
  fun apply() = applyCallbacks.values.flatten().forEach { it() }
  fun reset() = resetCallbacks.values.flatten().forEach { it() }
  fun isModified(): Boolean = isModifiedCallbacks.values.flatten().any { it() }

  fun registerApply(component: JComponent?, callback: () -> Unit) { applyCallbacks = applyCallbacks.plusTo(component, callback) }
  fun registerReset(component: JComponent?, callback: () -> Unit) { resetCallbacks = resetCallbacks.plusTo(component, callback) }
  fun registerIsModified(component: JComponent?, callback: () -> Boolean) { isModifiedCallbacks = isModifiedCallbacks.plusTo(component, callback) }

  private fun <T> Map<JComponent?, List<T>>.plusTo(component: JComponent?, callback: T) = this + (component to (this[component].orEmpty() + callback))
}
