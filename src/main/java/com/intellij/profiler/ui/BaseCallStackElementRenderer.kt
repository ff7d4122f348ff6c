package com.intellij.profiler.ui

import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.NativeCall
import com.intellij.profiler.ui.flamechart.FlameChartColorScheme
import com.intellij.profiler.ui.flamechart.FlameChartColors
import com.intellij.profiler.ui.flamegraph.FlameChartColorsPreprocessor
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.speedSearch.SpeedSearchUtil
import java.awt.FontMetrics
import java.awt.geom.Rectangle2D
import javax.swing.JComponent

/** How the call stack elements of a profiler's data are named, shown in trees and lists, and colored in flame charts. */
abstract class BaseCallStackElementRenderer {
  open fun getText(node: BaseCallStackElement): String = node.fullName()

  /** A note shown after the element's text (e.g. "inlined"), or null. */
  open fun getCommentInfo(node: BaseCallStackElement): String? = null

  /** The text of the element that fits in [rect] of a flame chart (empty if none fits). */
  open fun fillTextInsideNode(node: BaseCallStackElement, rect: Rectangle2D, fontMetrics: FontMetrics): String {
    val text = getText(node)
    if (fontMetrics.stringWidth(text) < rect.width) return text
    for (length in text.length - 1 downTo 3) {
      val shortened = text.take(length) + "…"
      if (fontMetrics.stringWidth(shortened) < rect.width) return shortened
    }
    return ""
  }

  /** Appends the element to [label], a cell of [component] (marking what its speed search matches). */
  open fun appendStackElementInRenderer(node: BaseCallStackElement, label: SimpleColoredComponent, component: JComponent, selected: Boolean) {
    SpeedSearchUtil.appendFragmentsForSpeedSearch(component, getText(node), SimpleTextAttributes.REGULAR_ATTRIBUTES, selected, label)
    getCommentInfo(node)?.let {
      label.append("  $it", if (selected) SimpleTextAttributes.REGULAR_ATTRIBUTES else SimpleTextAttributes.GRAYED_ATTRIBUTES)
    }
  }

  open fun getColorScheme(node: BaseCallStackElement): FlameChartColorScheme = FlameChartColors.DEFAULT

  open fun getRootColorScheme(): FlameChartColorScheme = FlameChartColors.ROOT

  open fun colorsPreprocessor(): FlameChartColorsPreprocessor<CallTreeNode<BaseCallStackElement>>? = null
}

/** Renders native frames by their function (and class) name, in the native colors. */
open class NativeCallStackElementRenderer : BaseCallStackElementRenderer() {
  override fun getText(node: BaseCallStackElement): String =
    if (node is NativeCall) node.methodWithClassOrFunction() else super.getText(node)

  override fun getColorScheme(node: BaseCallStackElement): FlameChartColorScheme =
    if (node is NativeCall) FlameChartColors.NATIVE else super.getColorScheme(node)
}
