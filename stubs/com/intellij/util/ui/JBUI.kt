// Stand-in for the IntelliJ Platform: JBUI (scale is the identity; borders; theme colors as plain colors)
package com.intellij.util.ui

import java.awt.Color
import java.awt.Insets
import javax.swing.border.Border
import javax.swing.border.CompoundBorder
import javax.swing.border.EmptyBorder
import javax.swing.border.MatteBorder

open class JBEmptyBorder(top: Int, left: Int, bottom: Int, right: Int) : EmptyBorder(top, left, bottom, right) {
  constructor(all: Int) : this(all, all, all, all)
}

object JBUI {
  /**
   * Returns its argument unchanged, whereas the platform's JBUI.scale multiplies by the current UI
   * scale factor.
   */
  @JvmStatic fun scale(i: Int): Int = i

  object Borders {
    @JvmStatic fun empty(): JBEmptyBorder = JBEmptyBorder(0)
    @JvmStatic fun empty(all: Int): JBEmptyBorder = JBEmptyBorder(all)
    @JvmStatic fun empty(topBottom: Int, leftRight: Int): JBEmptyBorder = JBEmptyBorder(topBottom, leftRight, topBottom, leftRight)
    @JvmStatic fun empty(top: Int, left: Int, bottom: Int, right: Int): JBEmptyBorder = JBEmptyBorder(top, left, bottom, right)
    @JvmStatic fun empty(insets: Insets): JBEmptyBorder = JBEmptyBorder(insets.top, insets.left, insets.bottom, insets.right)
    @JvmStatic fun emptyLeft(offset: Int): JBEmptyBorder = empty(0, offset, 0, 0)
    @JvmStatic fun emptyRight(offset: Int): JBEmptyBorder = empty(0, 0, 0, offset)
    @JvmStatic fun customLine(color: Color, top: Int, left: Int, bottom: Int, right: Int): Border = MatteBorder(top, left, bottom, right, color)
    @JvmStatic fun customLine(color: Color, thickness: Int): Border = customLine(color, thickness, thickness, thickness, thickness)
    @JvmStatic fun customLine(color: Color): Border = customLine(color, 1)
    @JvmStatic fun customLineTop(color: Color): Border = customLine(color, 1, 0, 0, 0)
    @JvmStatic fun compound(vararg borders: Border?): Border? =
      borders.filterNotNull().reduceOrNull { outer, inner -> CompoundBorder(outer, inner) }
  }

  object CurrentTheme {
    object Link {
      object Foreground {
        @JvmField val ENABLED: Color = Color(0x2470B3)
      }
    }

    object List {
      object Tag { @JvmField val BACKGROUND: Color = Color(0xDFE1E5) }
    }

    object Table {
      /**
       * The focused flag is ignored and a fixed color is returned, whereas the platform takes
       * hover colors from the current theme.
       */
      object Hover { @JvmStatic fun background(focused: Boolean): Color = Color(0xEDF5FC) }
    }
  }
}
