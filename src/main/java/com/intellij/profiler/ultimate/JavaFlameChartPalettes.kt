/*
 * Colours flame chart frames. Each palette holds packed RGB ints: one base colour per frame kind,
 * plus a dimmed and a text colour. The base colour is chosen by scheme, then varied by ColorType.
 * Dark palettes brighten on hover and blend with white on selection; light ones blend with white
 * on hover and darken on selection. Dimmed and text ignore the scheme.
 */
package com.intellij.profiler.ultimate

import com.intellij.profiler.ui.flamechart.ColorType
import java.awt.Color

/** Flame chart colors of Java frames: a base color per kind of frame (project, library, native, root), varied per [ColorType]. */
internal abstract class JavaFlameChartPalette(
  private val project: Int, private val library: Int, private val native: Int, private val root: Int,
  private val dimmed: Int, private val text: Int, private val dark: Boolean,
) {
  fun getColor(type: ColorType, scheme: JavaFlameChartColorScheme): Color {
    val base = Color(when (scheme) {
      JavaFlameChartColorScheme.PROJECT -> project
      JavaFlameChartColorScheme.LIBRARY -> library
      JavaFlameChartColorScheme.NATIVE -> native
      JavaFlameChartColorScheme.ROOT -> root
    })
    return when (type) {
      ColorType.NORMAL -> base
      ColorType.HOVERED -> if (dark) base.brighter() else blend(base, Color.WHITE)
      ColorType.SELECTED -> if (dark) blend(base, Color.WHITE) else base.darker()
      ColorType.DIMMED -> Color(dimmed)
      ColorType.TEXT -> Color(text)
    }
  }

  /**
   * This is a per-channel average. For example, 0xF5C26B with white gives (250, 224, 181), since
   * (194 + 255) / 2 truncates to 224.
   */
  private fun blend(a: Color, b: Color) = Color((a.red + b.red) / 2, (a.green + b.green) / 2, (a.blue + b.blue) / 2)
}

internal object NewUiLightPalette : JavaFlameChartPalette(0xF5C26B, 0xA9C7F0, 0xD3D5DB, 0xC7D6CF, 0xEBECF0, 0x000000, false)
internal object NewUiDarkPalette : JavaFlameChartPalette(0xA6753B, 0x3D5F8C, 0x4E5157, 0x4A5E55, 0x393B40, 0xDFE1E5, true)
internal object OldUiLightPalette : JavaFlameChartPalette(0xFFC66D, 0xB3CCF5, 0xDCDCDC, 0xCFDFD5, 0xE8E8E8, 0x000000, false)
internal object OldUiDarkPalette : JavaFlameChartPalette(0x9E7A3B, 0x436B99, 0x555555, 0x506257, 0x3C3F41, 0xBBBBBB, true)
