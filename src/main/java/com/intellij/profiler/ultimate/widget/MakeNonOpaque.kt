/*
 * Makes a Swing component non-opaque; null and plain AWT components pass through unchanged.
 */
package com.intellij.profiler.ultimate.widget

import java.awt.Component

import javax.swing.JComponent

internal object MakeNonOpaque : (Component?) -> Unit {

  override fun invoke(it: Component?) {
    if (it is JComponent) {
      it.isOpaque = false
    }
  }
}
