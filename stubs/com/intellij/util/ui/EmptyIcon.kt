// Stand-in for the IntelliJ Platform: EmptyIcon, a blank icon of a size
package com.intellij.util.ui

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/**
 * Sizes here stay raw pixels, while the platform's EmptyIcon scales them for HiDPI screens.
 */
open class EmptyIcon protected constructor(private val width: Int, private val height: Int) : Icon {
  override fun getIconWidth(): Int = width
  override fun getIconHeight(): Int = height
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) = Unit

  companion object {
    @JvmField val ICON_16: EmptyIcon = EmptyIcon(16, 16)
    @JvmStatic fun create(size: Int): EmptyIcon = if (size == 16) ICON_16 else EmptyIcon(size, size)
    @JvmStatic fun create(width: Int, height: Int): EmptyIcon = EmptyIcon(width, height)
  }
}
