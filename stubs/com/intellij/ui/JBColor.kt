// Stand-in for the IntelliJ Platform: JBColor, ColorUtil, ExperimentalUI (light theme only)
package com.intellij.ui

import java.awt.Color
import java.util.function.Supplier

/** A color of the light theme; a supplied color is asked each time it is used. */
open class JBColor private constructor(rgb: Int, private val supplier: Supplier<out Color>?) : Color(rgb, true) {
  /**
   * The dark value is dropped, so colors never change with the theme, unlike the platform's
   * JBColor.
   */
  constructor(regular: Int, @Suppress("UNUSED_PARAMETER") dark: Int) : this(regular or (0xFF shl 24), null)
  constructor(regular: Color, @Suppress("UNUSED_PARAMETER") dark: Color) : this(regular.rgb, null)
  constructor(supplier: Supplier<out Color>) : this(0, supplier)

  private fun live(): Color? = supplier?.get()
  override fun getRGB(): Int = live()?.rgb ?: super.getRGB()
  override fun getRed(): Int = live()?.red ?: super.getRed()
  override fun getGreen(): Int = live()?.green ?: super.getGreen()
  override fun getBlue(): Int = live()?.blue ?: super.getBlue()
  override fun getAlpha(): Int = live()?.alpha ?: super.getAlpha()
  override fun brighter(): Color = live()?.brighter() ?: super.brighter()
  override fun darker(): Color = live()?.darker() ?: super.darker()

  companion object {
    @JvmStatic fun lazy(supplier: Supplier<out Color>): JBColor = JBColor(supplier)
    @JvmStatic fun border(): Color = Color(0xD1D1D1)
    @JvmStatic fun background(): Color = Color.WHITE
    @JvmStatic fun foreground(): Color = Color.BLACK
    @JvmField val GRAY = JBColor(Color.GRAY, Color.GRAY)
    @JvmField val LIGHT_GRAY = JBColor(Color.LIGHT_GRAY, Color.LIGHT_GRAY)
    @JvmField val DARK_GRAY = JBColor(Color.DARK_GRAY, Color.DARK_GRAY)
  }
}

object ColorUtil {
  @JvmStatic fun withAlpha(c: Color, alpha: Double): Color = toAlpha(c, (255 * alpha).toInt())
  @JvmStatic fun toAlpha(c: Color?, a: Int): Color = (c ?: Color.BLACK).let { Color(it.red, it.green, it.blue, a.coerceIn(0, 255)) }
  @JvmStatic fun toHex(c: Color): String = String.format("%02x%02x%02x", c.red, c.green, c.blue)
}

object ExperimentalUI {
  /**
   * Always true here; the platform reads the user's UI setting.
   */
  @JvmStatic fun isNewUI(): Boolean = true
}
