// Stand-in for the IntelliJ Platform: AllIcons (every icon is blank, 16x16)
package com.intellij.icons

import com.intellij.util.ui.EmptyIcon
import javax.swing.Icon

object AllIcons {
  /**
   * Every icon here is the same blank 16x16 icon, unlike the platform, whose icons are drawn
   * images.
   */
  private val BLANK: Icon get() = EmptyIcon.ICON_16

  object Actions {
    @JvmField val Back = BLANK
    @JvmField val Close = BLANK
    @JvmField val CloseDarkGrey = BLANK
    @JvmField val CloseHovered = BLANK
    @JvmField val Copy = BLANK
    @JvmField val Dump = BLANK
    @JvmField val EditSource = BLANK
    @JvmField val Forward = BLANK
    @JvmField val GC = BLANK
    @JvmField val More = BLANK
    @JvmField val Profile = BLANK
    @JvmField val Show = BLANK
  }

  object General {
    @JvmField val ActualZoom = BLANK
    @JvmField val Information = BLANK
    @JvmField val Reset = BLANK
    @JvmField val Settings = BLANK
    @JvmField val ZoomIn = BLANK
    @JvmField val ZoomOut = BLANK
  }

  object Profiler {
    @JvmField val Rec = BLANK
  }

  object RunConfigurations {
    @JvmField val Application = BLANK
  }
}
