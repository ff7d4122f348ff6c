// Stand-in for the IntelliJ Platform: JBUI (scale is the identity; borders, insets, sizes, fonts; theme colors as plain colors)
package com.intellij.util.ui

import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Insets
import javax.swing.UIManager
import javax.swing.border.Border
import javax.swing.border.CompoundBorder
import javax.swing.border.EmptyBorder
import javax.swing.border.MatteBorder

open class JBInsets(top: Int, left: Int, bottom: Int, right: Int) : Insets(top, left, bottom, right) {
  companion object {
    @JvmStatic fun create(top: Int, left: Int): JBInsets = JBInsets(top, left, top, left)
    @JvmStatic fun emptyInsets(): JBInsets = JBInsets(0, 0, 0, 0)
  }
}

open class JBDimension(width: Int, height: Int) : Dimension(width, height)

open class JBEmptyBorder(top: Int, left: Int, bottom: Int, right: Int) : EmptyBorder(top, left, bottom, right) {
  constructor(all: Int) : this(all, all, all, all)
}

object JBUI {
  @JvmStatic fun scale(i: Int): Int = i
  @JvmStatic fun scale(f: Float): Float = f
  @JvmStatic fun pixScale(): Float = 1f
  @JvmStatic fun size(width: Int, height: Int): JBDimension = JBDimension(width, height)
  @JvmStatic fun size(size: Int): JBDimension = JBDimension(size, size)
  @JvmStatic fun insets(top: Int, left: Int, bottom: Int, right: Int): JBInsets = JBInsets(top, left, bottom, right)
  @JvmStatic fun insets(all: Int): JBInsets = JBInsets(all, all, all, all)
  @JvmStatic fun insets(topBottom: Int, leftRight: Int): JBInsets = JBInsets(topBottom, leftRight, topBottom, leftRight)
  @JvmStatic fun emptyInsets(): JBInsets = JBInsets(0, 0, 0, 0)
  @JvmStatic fun insetsTop(t: Int): JBInsets = JBInsets(t, 0, 0, 0)
  @JvmStatic fun insetsLeft(l: Int): JBInsets = JBInsets(0, l, 0, 0)
  @JvmStatic fun insetsBottom(b: Int): JBInsets = JBInsets(0, 0, b, 0)
  @JvmStatic fun insetsRight(r: Int): JBInsets = JBInsets(0, 0, 0, r)

  object Borders {
    @JvmStatic fun empty(): JBEmptyBorder = JBEmptyBorder(0)
    @JvmStatic fun empty(all: Int): JBEmptyBorder = JBEmptyBorder(all)
    @JvmStatic fun empty(topBottom: Int, leftRight: Int): JBEmptyBorder = JBEmptyBorder(topBottom, leftRight, topBottom, leftRight)
    @JvmStatic fun empty(top: Int, left: Int, bottom: Int, right: Int): JBEmptyBorder = JBEmptyBorder(top, left, bottom, right)
    @JvmStatic fun empty(insets: Insets): JBEmptyBorder = JBEmptyBorder(insets.top, insets.left, insets.bottom, insets.right)
    @JvmStatic fun emptyTop(offset: Int): JBEmptyBorder = empty(offset, 0, 0, 0)
    @JvmStatic fun emptyLeft(offset: Int): JBEmptyBorder = empty(0, offset, 0, 0)
    @JvmStatic fun emptyBottom(offset: Int): JBEmptyBorder = empty(0, 0, offset, 0)
    @JvmStatic fun emptyRight(offset: Int): JBEmptyBorder = empty(0, 0, 0, offset)
    @JvmStatic fun customLine(color: Color, top: Int, left: Int, bottom: Int, right: Int): Border = MatteBorder(top, left, bottom, right, color)
    @JvmStatic fun customLine(color: Color, thickness: Int): Border = customLine(color, thickness, thickness, thickness, thickness)
    @JvmStatic fun customLine(color: Color): Border = customLine(color, 1)
    @JvmStatic fun customLineTop(color: Color): Border = customLine(color, 1, 0, 0, 0)
    @JvmStatic fun customLineLeft(color: Color): Border = customLine(color, 0, 1, 0, 0)
    @JvmStatic fun customLineBottom(color: Color): Border = customLine(color, 0, 0, 1, 0)
    @JvmStatic fun customLineRight(color: Color): Border = customLine(color, 0, 0, 0, 1)
    @JvmStatic fun compound(vararg borders: Border?): Border? =
      borders.filterNotNull().reduceOrNull { outer, inner -> CompoundBorder(outer, inner) }
  }

  object Fonts {
    @JvmStatic fun label(): Font = UIManager.getFont("Label.font") ?: Font(Font.DIALOG, Font.PLAIN, 13)
    @JvmStatic fun label(size: Float): Font = label().deriveFont(size)
    @JvmStatic fun smallFont(): Font = label().deriveFont(label().size2D - 2)
    @JvmStatic fun miniFont(): Font = label().deriveFont(label().size2D - 3)
    @JvmStatic fun create(name: String, size: Int): Font = Font(name, Font.PLAIN, size)
  }

  object CurrentTheme {
    object Link {
      object Foreground {
        @JvmField val ENABLED: Color = Color(0x2470B3)
        @JvmField val HOVERED: Color = Color(0x2470B3)
        @JvmField val DISABLED: Color = Color.GRAY
      }
    }

    object List {
      @JvmField val BACKGROUND: Color = Color.WHITE
      @JvmStatic fun background(selected: Boolean, focused: Boolean): Color = if (selected) UIUtil.getListSelectionBackground(focused) else BACKGROUND
      @JvmStatic fun foreground(selected: Boolean, focused: Boolean): Color = if (selected && focused) Color.WHITE else Color.BLACK
      object Tag { @JvmField val BACKGROUND: Color = Color(0xDFE1E5) }
      object Hover { @JvmStatic fun background(focused: Boolean): Color = Color(0xEDF5FC) }
    }

    object Table {
      @JvmField val BACKGROUND: Color = Color.WHITE
      object Hover { @JvmStatic fun background(focused: Boolean): Color = Color(0xEDF5FC) }
    }

    object Tree {
      @JvmField val BACKGROUND: Color = Color.WHITE
      object Hover { @JvmStatic fun background(focused: Boolean): Color = Color(0xEDF5FC) }
    }

    object ToolWindow {
      @JvmStatic fun background(): Color = Color.WHITE
      @JvmStatic fun headerBackground(): Color = Color(0xF7F8FA)
    }

    object CustomFrameDecorations {
      @JvmStatic fun separatorForeground(): Color = Color(0xD1D1D1)
    }
  }
}
