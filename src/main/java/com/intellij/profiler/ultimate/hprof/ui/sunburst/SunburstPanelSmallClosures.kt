package com.intellij.profiler.ultimate.hprof.ui.sunburst

import com.intellij.ui.components.ZoomableViewport
import java.awt.Component
import java.util.function.Predicate

/** Finds the viewport that zooms the sunburst. */
object SunburstPanelMyListenerMouseWheelMovedComponentClosure : Predicate<Component> {
  override fun test(component: Component): Boolean = component is ZoomableViewport
}

/** The parent of a crumb. */
object SunburstPanelUpdateCrumbsClosure : (SunburstPanelElement?) -> SunburstPanelElement? {
  override fun invoke(element: SunburstPanelElement?): SunburstPanelElement? = element?.parent
}

/** Orders sunburst elements (of type [T]) by size. */
class SunburstPanelUpdateListInlinedCompareByClosure<T : SunburstPanelElement> : Comparator<SunburstPanelElement> {
  override fun compare(a: SunburstPanelElement, b: SunburstPanelElement): Int = a.size.compareTo(b.size)
}
