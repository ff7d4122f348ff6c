package com.intellij.profiler.ui.flamechart

import com.intellij.ui.JBColor
import java.awt.Color
import java.util.EnumMap

/** The states a flame chart node is painted in. */
enum class ColorType { NORMAL, HOVERED, SELECTED, DIMMED, TEXT }

/** Colors of one kind of flame chart nodes (project code, library, native...). */
interface FlameChartColorScheme {
  fun getColor(type: ColorType): Color
}

object FlameChartColors {
  /** A scheme that makes each color once from [produce] and keeps it. */
  abstract class ChartColor2ColorScheme(val key: String) : FlameChartColorScheme {
    private val colors = EnumMap<ColorType, JBColor>(ColorType::class.java)

    abstract fun produce(type: ColorType): JBColor

    override fun getColor(type: ColorType): Color = synchronized(colors) { colors.getOrPut(type) { produce(type) } }

    override fun toString(): String = key
  }

  private class Simple(key: String, private val light: Int, private val dark: Int) : ChartColor2ColorScheme(key) {
    override fun produce(type: ColorType): JBColor = when (type) {
      ColorType.NORMAL -> JBColor(light, dark)
      ColorType.HOVERED -> JBColor(Color(light).brighter(), Color(dark).brighter())
      ColorType.SELECTED -> JBColor(Color(light).darker(), Color(dark).darker())
      ColorType.DIMMED -> JBColor(0xDFE1E5, 0x43454A)
      ColorType.TEXT -> JBColor(0x000000, 0xDFE1E5)
    }
  }

  val DEFAULT: FlameChartColorScheme = Simple("Default", 0xF5D08A, 0x8A6D3B)
  val NATIVE: FlameChartColorScheme = Simple("Native", 0xC9CCD6, 0x5A5D63)
  val ROOT: FlameChartColorScheme = Simple("Root", 0xA8ADBD, 0x6F737A)
}
