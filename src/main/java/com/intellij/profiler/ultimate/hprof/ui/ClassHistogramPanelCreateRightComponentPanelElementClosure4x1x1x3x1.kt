package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.hprof.ui.sunburst.SunburstPanel
import com.intellij.profiler.ultimate.hprof.ui.sunburst.SunburstPanelElement

internal class ClassHistogramPanelCreateRightComponentPanelElementClosure4x1x1x3x1(
  private val displayName: String
) : (String) -> SunburstPanelElement {
  override fun invoke(name: String): SunburstPanelElement {
    return SunburstPanelElement(name, SunburstPanel.getColor(displayName))
  }
}
