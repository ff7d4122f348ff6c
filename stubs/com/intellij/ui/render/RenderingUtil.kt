// Stand-in for the IntelliJ Platform: RenderingUtil's client property keys
package com.intellij.ui.render

import com.intellij.openapi.util.Key
import java.awt.Color
import java.util.function.Supplier

object RenderingUtil {
  /** A supplier of the selection background to paint instead of the default one. */
  @JvmField val CUSTOM_SELECTION_BACKGROUND: Key<Supplier<out Color?>> = Key.create("CUSTOM_SELECTION_BACKGROUND")
}
