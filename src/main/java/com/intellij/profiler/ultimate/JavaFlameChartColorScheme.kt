/*
 * Defines four fixed flame-chart color schemes for Java nodes, each named by its key. produce
 * takes light and dark colors from the new-UI palettes when the new UI is enabled, and otherwise
 * from the old-UI palettes, passing the scheme itself to the lookup.
 */
package com.intellij.profiler.ultimate

import com.intellij.profiler.ui.flamechart.ColorType
import com.intellij.profiler.ui.flamechart.FlameChartColors
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.JBColor

internal sealed class JavaFlameChartColorScheme(key: String) : FlameChartColors.ChartColor2ColorScheme(key) {

  object PROJECT : JavaFlameChartColorScheme("Project")
  object LIBRARY : JavaFlameChartColorScheme("Library")
  object NATIVE : JavaFlameChartColorScheme("Native")
  object ROOT : JavaFlameChartColorScheme("Root")

  final override fun produce(type: ColorType): JBColor {
    return if (ExperimentalUI.isNewUI())
      JBColor(NewUiLightPalette.getColor(type, this), NewUiDarkPalette.getColor(type, this))
    else
      JBColor(OldUiLightPalette.getColor(type, this), OldUiDarkPalette.getColor(type, this))
  }
}
