package com.intellij.profiler.ultimate.welcome

import com.intellij.ui.components.JBLabel
import java.awt.Font
import javax.swing.plaf.LabelUI

/** The bold column title that replaces the process table's header. */
internal class BoldColumnTitle(text: String?) : JBLabel(text.orEmpty()) {
  override fun setUI(ui: LabelUI?) {
    super.setUI(ui)
    // The font may still be null during construction, and bold is applied again whenever the UI is
    // replaced.
    font?.let { font = it.deriveFont(Font.BOLD) }
  }
}
