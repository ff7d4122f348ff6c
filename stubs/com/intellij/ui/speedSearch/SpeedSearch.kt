// Stand-in for the IntelliJ Platform: speed search support (the typed pattern and the fragments of a text it matches)
package com.intellij.ui.speedSearch

import com.intellij.openapi.util.TextRange
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import javax.swing.JComponent

abstract class SpeedSearchSupply {
  /** The ranges of [text] matching the entered pattern, or null when nothing is searched or it does not match. */
  abstract fun matchingFragments(text: String): Iterable<TextRange>?
  abstract fun isPopupActive(): Boolean
  abstract fun getEnteredPrefix(): String?
  abstract fun addChangeListener(listener: java.beans.PropertyChangeListener)

  companion object {
    const val ENTERED_PREFIX_PROPERTY_NAME = "enteredPrefix"
    private const val KEY = "SPEED_SEARCH_COMPONENT_MARKER"
    @JvmStatic fun getSupply(component: JComponent): SpeedSearchSupply? = component.getClientProperty(KEY) as? SpeedSearchSupply
    @JvmStatic fun install(component: JComponent, supply: SpeedSearchSupply) = component.putClientProperty(KEY, supply)
  }
}

object SpeedSearchUtil {
  /** Re-appends the fragments of [coloredComponent] with the matches of the speed search of [speedSearchEnabledComponent] marked. */
  @JvmStatic fun applySpeedSearchHighlighting(speedSearchEnabledComponent: JComponent, coloredComponent: SimpleColoredComponent,
                                              mainTextOnly: Boolean, selected: Boolean) {
    // mainTextOnly is ignored in this stub: matches are looked for in the joined text of all
    // fragments, unlike the platform, which can limit the highlighting to the main text.
    val supply = SpeedSearchSupply.getSupply(speedSearchEnabledComponent) ?: return
    val fragments = coloredComponent.fragments.toList()
    val ranges = supply.matchingFragments(fragments.joinToString("") { it.first })?.toList() ?: return
    val icon = coloredComponent.icon
    coloredComponent.clear()
    coloredComponent.icon = icon
    var offset = 0
    for ((text, attrs) in fragments) {
      appendSpeedSearchColoredFragments(coloredComponent, text, ranges.mapNotNull { r ->
        val s = maxOf(r.startOffset - offset, 0); val e = minOf(r.endOffset - offset, text.length)
        if (s < e) TextRange(s, e) else null
      }, attrs, selected)
      offset += text.length
    }
  }

  @JvmStatic fun appendFragmentsForSpeedSearch(speedSearchEnabledComponent: JComponent, text: String, attributes: SimpleTextAttributes,
                                               selected: Boolean, simpleColoredComponent: SimpleColoredComponent) {
    val ranges = SpeedSearchSupply.getSupply(speedSearchEnabledComponent)?.matchingFragments(text)
    if (ranges == null) simpleColoredComponent.append(text, attributes)
    else appendSpeedSearchColoredFragments(simpleColoredComponent, text, ranges, attributes, selected)
  }

  @JvmStatic fun appendSpeedSearchColoredFragments(simpleColoredComponent: SimpleColoredComponent, text: String, colored: Iterable<TextRange>,
                                                   plain: SimpleTextAttributes, @Suppress("UNUSED_PARAMETER") selected: Boolean) {
    val match = SimpleTextAttributes(plain.style or SimpleTextAttributes.STYLE_SEARCH_MATCH, plain.fgColor)
    var last = 0
    for (r in colored.sortedBy { it.startOffset }) {
      val s = r.startOffset.coerceIn(last, text.length); val e = r.endOffset.coerceIn(s, text.length)
      if (s > last) simpleColoredComponent.append(text.substring(last, s), plain)
      if (e > s) simpleColoredComponent.append(text.substring(s, e), match)
      last = e
    }
    if (last < text.length) simpleColoredComponent.append(text.substring(last), plain)
  }
}
