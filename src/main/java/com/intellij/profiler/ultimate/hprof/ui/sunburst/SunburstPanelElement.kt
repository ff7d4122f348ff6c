/*
 * A section of the sunburst that also serves as a breadcrumb: the crumb shows the short name and
 * its tooltip shows the full display name.
 */
package com.intellij.profiler.ultimate.hprof.ui.sunburst

import com.intellij.ui.components.breadcrumbs.Crumb
import java.awt.Color

/** A section of the sunburst: [size] includes its [children]'s. */
open class SunburstPanelElement(val displayName: String, val color: Color? = null) : Crumb {
  /**
   * Not computed here: whoever builds the tree must set it, with the children's sizes included.
   */
  var size = 0L
  /**
   * The builder must set parent to match the children list; nothing here keeps the two in step.
   */
  var parent: SunburstPanelElement? = null
  var shortName: String = displayName
  val children: MutableList<SunburstPanelElement> = ArrayList()

  override fun getText(): String = shortName
  override fun getTooltip(): String = displayName
  override fun toString(): String = shortName
}
