/*
 * Lets the sunburst component walk a tree of SunburstPanelElement by reading each element's
 * children list directly; the root may be null.
 */
package com.intellij.profiler.ultimate.hprof.ui.sunburst

import com.intellij.profiler.ui.sunburst.SunburstModel

class SunburstPanelModel(override val root: SunburstPanelElement?) : SunburstModel<SunburstPanelElement> {
  override fun getChildCount(parent: SunburstPanelElement): Int = parent.children.size
  override fun getChild(parent: SunburstPanelElement, index: Int): SunburstPanelElement = parent.children[index]
}
