// Stand-in for the IntelliJ Platform: dialog(), a modal OK/Cancel dialog around a panel (OK is refused while validate
// reports a problem; a DialogPanel is applied on OK)
package com.intellij.ui.components

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import java.awt.Component
import javax.swing.JComponent
import javax.swing.JOptionPane

class DslDialog(private val title: String, private val panel: JComponent, private val parent: Component?,
                private val focusedComponent: JComponent?, private val validate: (() -> List<ValidationInfo>?)?) {
  fun show() { showAndGet() }

  fun showAndGet(): Boolean {
    while (true) {
      focusedComponent?.let { c -> javax.swing.SwingUtilities.invokeLater { c.requestFocusInWindow() } }
      if (JOptionPane.showConfirmDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return false
      val problem = validate?.invoke()?.firstOrNull()
      if (problem == null) {
        (panel as? DialogPanel)?.apply()
        return true
      }
      JOptionPane.showMessageDialog(parent, problem.message, title, JOptionPane.ERROR_MESSAGE)
    }
  }
}

/**
 * resizable, okActionEnabled and project are ignored in this stub, so OK is always enabled and the
 * JOptionPane keeps its own size, unlike the platform's dialog.
 */
fun dialog(title: String, panel: JComponent, resizable: Boolean = false, focusedComponent: JComponent? = null,
           okActionEnabled: Boolean = true, project: Project? = null, parent: Component? = null,
           validate: (() -> List<ValidationInfo>?)? = null): DslDialog = DslDialog(title, panel, parent, focusedComponent, validate)
