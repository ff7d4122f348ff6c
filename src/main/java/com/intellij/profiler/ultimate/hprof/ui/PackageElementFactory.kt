/*
 * Builds a sunburst element labelled with the given package name but colored by the fixed display
 * name, so every element from one factory shares a color.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.hprof.ui.sunburst.SunburstPanel
import com.intellij.profiler.ultimate.hprof.ui.sunburst.SunburstPanelElement

internal class PackageElementFactory(
  private val displayName: String
) : (String) -> SunburstPanelElement {
  override fun invoke(name: String): SunburstPanelElement {
    return SunburstPanelElement(name, SunburstPanel.getColor(displayName))
  }
}
