package com.intellij.profiler.ultimate.hprof.ui.sunburst

import com.intellij.ui.components.ZoomableViewport
import java.awt.Component
import java.util.function.Predicate

/** Finds the viewport that zooms the sunburst. */
object IsZoomableViewport : Predicate<Component> {
  /**
   * Any ZoomableViewport matches, including its subclasses.
   */
  override fun test(component: Component): Boolean = component is ZoomableViewport
}
