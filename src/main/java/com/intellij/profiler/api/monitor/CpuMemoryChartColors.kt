/*
 * Holds the theme-aware colors for the CPU and memory charts, the time axis, the slider and the
 * timer. Each JBColor pairs a light-theme value with a dark-theme value. The memory chart reuses
 * the CPU chart's point background and inactive colors.
 */
package com.intellij.profiler.api.monitor

import com.intellij.ui.JBColor
import java.awt.Color

object CpuMemoryChartColors {
  val horizontalAxisColor: Color = JBColor(0xEBECF0, 0x393B40)
  val chartSliderForeground: Color = JBColor(0x6C707E, 0xA8ADBD)
  val chartSliderLineColor: Color = JBColor(0xC9CCD6, 0x5A5D63)

  val cpuChartBorderColor: Color = JBColor(0x3574F0, 0x548AF7)
  /**
   * Each background is its border color's RGB with an alpha byte on top. For example, 0x403574F0
   * is border 0x3574F0 with alpha 0x40, so the filled area stays translucent.
   */
  val cpuChartBackground: Color = alpha(0x403574F0, 0x40548AF7)
  val cpuChartPointBackground: Color = JBColor(0xFFFFFF, 0x1E1F22)
  val cpuChartPointBorderColor: Color = cpuChartBorderColor
  val cpuChartInactiveBorderColor: Color = JBColor(0xA8ADBD, 0x6F737A)
  val cpuChartInactiveBackground: Color = alpha(0x40A8ADBD, 0x406F737A)

  val memoryChartBorderColor: Color = JBColor(0x208A3C, 0x57965C)
  val memoryChartBackground: Color = alpha(0x40208A3C, 0x4057965C)
  val memoryChartPointBackground: Color = cpuChartPointBackground
  val memoryChartPointBorderColor: Color = memoryChartBorderColor
  val memoryChartInactiveBorderColor: Color = cpuChartInactiveBorderColor
  val memoryChartInactiveBackground: Color = cpuChartInactiveBackground

  val timerBackground: Color? = JBColor(0xFFF4F4, 0x5E3838)
  val timerForeground: Color = JBColor(0xDB3B4B, 0xE55765)
  /**
   * The true flag makes Color read the top byte of each int as its alpha channel.
   */
  private fun alpha(light: Int, dark: Int): Color = JBColor(Color(light, true), Color(dark, true))
  val timerDisabledForeground: Color = JBColor(0x818594, 0x868A91)
}
