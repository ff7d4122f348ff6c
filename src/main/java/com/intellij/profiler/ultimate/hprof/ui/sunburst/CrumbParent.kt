package com.intellij.profiler.ultimate.hprof.ui.sunburst

/** The parent of a crumb. */
object CrumbParent : (SunburstPanelElement?) -> SunburstPanelElement? {
  /**
   * Null in, null out; otherwise this returns the element's own parent.
   */
  override fun invoke(element: SunburstPanelElement?): SunburstPanelElement? = element?.parent
}
