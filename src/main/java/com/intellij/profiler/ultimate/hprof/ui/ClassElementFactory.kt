/*
 * Builds a sunburst panel element from any string argument, taking both its label and its color
 * from the display name given at construction.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.hprof.ui.sunburst.SunburstPanel
import com.intellij.profiler.ultimate.hprof.ui.sunburst.SunburstPanelElement

internal class ClassElementFactory(
  private val displayName: String
) : (String) -> SunburstPanelElement {
  override fun invoke(it: String): SunburstPanelElement {
    return SunburstPanelElement(displayName, SunburstPanel.getColor(displayName))
  }
}
