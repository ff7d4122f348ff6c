/*
 * Renders Java call-stack nodes in profiler trees and flame charts. styledText splits a node into
 * styled fragments: package, bold class and method, argument types and a grayed comment. getText
 * joins these fragments for speed search, and the tree renderer appends them with matches
 * highlighted. Flame-chart labels instead pick the longest name variant that fits the node width,
 * falling back to the base renderer for non-Java nodes or on errors. Java calls get project
 * colors, and native or unparsable calls get native colors.
 */
package com.intellij.profiler.ultimate

import com.intellij.openapi.util.TextRange
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.CantBeParsedCall
import com.intellij.profiler.model.NativeCall
import com.intellij.profiler.ui.NativeCallStackElementRenderer
import com.intellij.profiler.ui.flamechart.FlameChartColorScheme
import com.intellij.profiler.ultimate.jfr.KotlinInlineJFRMethodCall
import com.intellij.profiler.ultimate.model.BaseJavaCall
import com.intellij.profiler.ultimate.model.BaseJavaMethodCall
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.SimpleTextAttributes.Companion.GRAYED_ATTRIBUTES
import com.intellij.ui.SimpleTextAttributes.Companion.REGULAR_ATTRIBUTES
import com.intellij.ui.SimpleTextAttributes.Companion.REGULAR_BOLD_ATTRIBUTES
import com.intellij.ui.speedSearch.SpeedSearchSupply
import com.intellij.ui.speedSearch.SpeedSearchUtil
import com.intellij.util.containers.addIfNotNull
import java.awt.FontMetrics
import java.awt.geom.Rectangle2D
import javax.swing.JComponent

open class JavaCallStackElementRenderer protected constructor() : NativeCallStackElementRenderer() {

  companion object {
    /**
     * Shared instance; the constructor is protected, so subclasses can still extend the renderer.
     */
    val INSTANCE = JavaCallStackElementRenderer()
  }

  override fun fillTextInsideNode(
    node: BaseCallStackElement,
    rect: Rectangle2D,
    fontMetrics: FontMetrics,
  ): String {
    if (node is BaseJavaMethodCall) {
      try {
        return fillJavaMethodText(node, rect, fontMetrics)
      }
      catch (e: Exception) {
        // fall back to the default rendering
      }
    }
    // Reached for non-Java nodes and whenever the Java formatting throws.
    return super.fillTextInsideNode(node, rect, fontMetrics)
  }

  override fun getText(node: BaseCallStackElement): String {
    // Joins the fragments without the comment, so speed-search offsets match the text that
    // precedes any trailing comment fragment.
    return styledText(node).joinToString(separator = "") { it.first }
  }

  override fun getCommentInfo(node: BaseCallStackElement): String? {
    if (node is KotlinInlineJFRMethodCall) {
      return profilerMessage("profiler.kotlin.inline.frame.label")
    }
    else return super.getCommentInfo(node)
  }

  override fun appendStackElementInRenderer(
    node: BaseCallStackElement,
    label: SimpleColoredComponent,
    component: JComponent,
    selected: Boolean,
  ) {
    val supply = SpeedSearchSupply.getSupply(component)
    // If there is no speed search or it yields no ranges, the fragments are appended without
    // highlighting.
    val speedSearchHighlightedRanges = supply?.matchingFragments(getText(node))
    if (speedSearchHighlightedRanges == null) {
      for ((text, style) in styledText(node, true, selected)) {
        SpeedSearchUtil.appendFragmentsForSpeedSearch(component, text, style, selected, label)
      }
    }
    else {
      doAppendStackElementInRenderer(node, speedSearchHighlightedRanges, label, selected)
    }
  }

  fun doAppendStackElementInRenderer(
    node: BaseCallStackElement,
    speedSearchHighlightedRanges: Iterable<TextRange>,
    label: SimpleColoredComponent,
    selected: Boolean,
  ) {
    // Ranges are offsets into the joined getText string and are consumed in order, so takeWhile
    // relies on them being sorted by start offset. Each fragment takes the ranges starting before
    // its end and receives them shifted to its own offsets.
    val hlRanges = speedSearchHighlightedRanges.toMutableList()
    var prefixLength = 0
    var overlappingFromPreviousStep: TextRange? = null

    for ((text, attributes) in styledText(node, true, selected)) {
      // this is the accumulated list of ranges that overlap with the current text range
      val rangesForText = mutableListOf<TextRange>()
      // adding overlapping range from the previous iteration
      addIfNotNull(rangesForText, overlappingFromPreviousStep)
      val maybeOverlappingHlRanges = hlRanges.takeWhile { it.startOffset < prefixLength + text.length }
      hlRanges.removeAll(maybeOverlappingHlRanges)
      rangesForText += maybeOverlappingHlRanges
      val lastMaybeOverlappingRange = rangesForText.lastOrNull()
      // check if we have a range that overlaps with more than one text range
      if (lastMaybeOverlappingRange == null || lastMaybeOverlappingRange.endOffset < prefixLength + text.length) {
        overlappingFromPreviousStep = null
      }
      else {
        // the range overlaps with more than one text range
        // we want to clamp the range end by the current text range end and add it to the list
        rangesForText[rangesForText.lastIndex] = TextRange(lastMaybeOverlappingRange.startOffset, prefixLength + text.length)
        overlappingFromPreviousStep = TextRange(prefixLength + text.length, lastMaybeOverlappingRange.endOffset)
      }
      val shiftedRanges = rangesForText.map { it.shiftLeft(prefixLength) }
      prefixLength += text.length
      SpeedSearchUtil.appendSpeedSearchColoredFragments(label, text, shiftedRanges, attributes, selected)
    }
  }

  private fun styledText(
    node: BaseCallStackElement,
    withComment: Boolean = false,
    selected: Boolean = false,
  ): List<Pair<String, SimpleTextAttributes>> {
    val res = mutableListOf<Pair<String, SimpleTextAttributes>>()
    if (node is BaseJavaMethodCall) {
      // Each fragment carries its own separator: the package ends in a dot and the comment starts
      // with two spaces, so joining needs no extra separator.
      if (node.fullPackageName.isNotEmpty()) res += "${node.fullPackageName}." to REGULAR_ATTRIBUTES
      if (node.className.isNotEmpty()) {
        res += "${node.className}.${node.methodName}" to REGULAR_BOLD_ATTRIBUTES
        if (node.argumentTypes != null) {
          res += "${node.argumentTypesString()}" to REGULAR_ATTRIBUTES
        }
      }
      else res += node.methodName to REGULAR_ATTRIBUTES
      if (withComment) {
        getCommentInfo(node)?.let {
          val style = if (selected) REGULAR_ATTRIBUTES else GRAYED_ATTRIBUTES
          res += "  $it" to style
        }
      }
    }
    else res += node.fullName() to REGULAR_ATTRIBUTES
    return res
  }

  /**
   * Returns the longest fitting variant of the method text: the full name,
   * then the name with an abbreviated package, then class and method,
   * then the method name alone (if its first characters fit), otherwise an empty string.
   */
  private fun fillJavaMethodText(node: BaseJavaMethodCall, rect: Rectangle2D, fontMetrics: FontMetrics): String {
    val targetWidth = rect.width
    val comment = getCommentInfo(node)
    // The comment label is reserved first, plus 5 pixels of spacing, and only the remaining width
    // is offered to the name variants.
    val commentWidth = if (comment != null) fontMetrics.stringWidth(comment) + 5 else 0
    val remainingWidth = targetWidth - commentWidth
    val fullJavaText = buildString(node.fullPackageName, node.className, node.methodName)
    if (fontMetrics.stringWidth(fullJavaText) < remainingWidth) return fullJavaText
    // Each package segment is cut to its lowercase first letter, so "com.intellij.profiler"
    // becomes "c.i.p". An empty package stays empty and is then skipped by buildString.
    var pkg = node.fullPackageName.split('.').map { it.take(1).lowercase() }.joinToString(".")
    val shortJavaText = buildString(pkg, node.className, node.methodName)
    if (fontMetrics.stringWidth(shortJavaText) < remainingWidth) return shortJavaText
    val withoutPkgJavaText = buildString("", node.className, node.methodName)
    if (fontMetrics.stringWidth(withoutPkgJavaText) < remainingWidth) return withoutPkgJavaText
    val obfuscatedStackMethodText = buildString("", "", node.methodName)
    // Unlike the earlier checks, this one ignores the comment width and measures only the first
    // three characters, yet returns the whole method name.
    if (fontMetrics.stringWidth(obfuscatedStackMethodText.take(3)) < targetWidth) return obfuscatedStackMethodText
    return ""
  }

  /**
   * Joins the non-empty parts with dots, so an empty package or class leaves no stray separator.
   */
  private fun buildString(pkg: String, cls: String, method: String) =
    buildString {
      if (pkg.isNotEmpty()) {
        append(pkg)
        append(".")
      }
      if (cls.isNotEmpty()) {
        append(cls)
        append(".")
      }
      append(method)
    }

  override fun getColorScheme(node: BaseCallStackElement) =
    when (node) {
      is BaseJavaCall -> JavaFlameChartColorScheme.PROJECT
      is NativeCall, is CantBeParsedCall -> JavaFlameChartColorScheme.NATIVE
      else -> super.getColorScheme(node)
    }

  override fun getRootColorScheme(): FlameChartColorScheme = JavaFlameChartColorScheme.ROOT
}
