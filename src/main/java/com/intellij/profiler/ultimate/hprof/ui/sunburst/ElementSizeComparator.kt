package com.intellij.profiler.ultimate.hprof.ui.sunburst

/** Orders sunburst elements (of type [T]) by size. */
class ElementSizeComparator<T : SunburstPanelElement> : Comparator<SunburstPanelElement> {
  /**
   * Ascending: the smaller element sorts first, whatever T is.
   */
  override fun compare(a: SunburstPanelElement, b: SunburstPanelElement): Int = a.size.compareTo(b.size)
}
