package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.hprof.ui.sunburst.SunburstPanelElement

/** Orders sunburst elements (of type [T]) by size. */
class ObjectViewPanelCreateRightComponentPanelDoCalculateInlinedCompareByClosure7x1x1<T : SunburstPanelElement> : Comparator<SunburstPanelElement> {
  override fun compare(a: SunburstPanelElement, b: SunburstPanelElement): Int = a.size.compareTo(b.size)
}
