// Stand-in for the IntelliJ Platform: StatusText, the text an empty component paints over itself (lines of fragments,
// clickable when given a listener)
package com.intellij.util.ui

import com.intellij.ui.SimpleTextAttributes
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import java.awt.Rectangle
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent

/**
 * isStatusVisible here returns true unless a subclass overrides it, while the platform's
 * StatusText declares it abstract.
 */
open class StatusText @JvmOverloads constructor(owner: JComponent? = null) {
  private class Fragment(val text: String, val attributes: SimpleTextAttributes, val listener: ActionListener?) { var bounds = Rectangle() }

  private val lines = mutableListOf(mutableListOf<Fragment>())
  private var secondary = mutableListOf<Fragment>()
  var component: JComponent? = null
    private set
  private val mouse = object : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) {
      if (!isStatusVisible()) return
      (lines + listOf(secondary)).flatten().firstOrNull { it.listener != null && it.bounds.contains(e.point) }
        ?.let { it.listener?.actionPerformed(ActionEvent(e, ActionEvent.ACTION_PERFORMED, it.text)) }
    }
  }

  init { if (owner != null) attachTo(owner) }

  fun attachTo(owner: JComponent) {
    component?.removeMouseListener(mouse)
    component = owner
    owner.addMouseListener(mouse)
  }

  /** Whether the owner is empty, so the text shows. */
  open fun isStatusVisible(): Boolean = true

  var text: String
    get() = lines.flatten().joinToString("") { it.text }
    set(value) { clear(); appendText(value) }

  fun setText(text: String, attrs: SimpleTextAttributes): StatusText = apply { clear(); appendText(text, attrs) }

  open fun clear(): StatusText = apply { lines.clear(); lines.add(mutableListOf()); secondary.clear(); component?.repaint() }

  @JvmOverloads
  fun appendText(text: String, attrs: SimpleTextAttributes = SimpleTextAttributes.GRAYED_ATTRIBUTES, listener: ActionListener? = null): StatusText =
    apply { lines.last().add(Fragment(text, attrs, listener)); component?.repaint() }

  @JvmOverloads
  fun appendLine(text: String, attrs: SimpleTextAttributes = SimpleTextAttributes.GRAYED_ATTRIBUTES, listener: ActionListener? = null): StatusText = apply {
    if (lines.last().isNotEmpty()) lines.add(mutableListOf())
    appendText(text, attrs, listener)
  }

  fun appendSecondaryText(text: String, attrs: SimpleTextAttributes, listener: ActionListener?): StatusText =
    apply { secondary.add(Fragment(text, attrs, listener)); component?.repaint() }

  /** Paints the text centered in the owner's visible area. */
  fun paint(owner: Component, g: Graphics) {
    if (!isStatusVisible()) return
    val all = lines.filter { it.isNotEmpty() } + listOf(secondary).filter { it.isNotEmpty() }
    if (all.isEmpty()) return
    val area = (owner as? JComponent)?.visibleRect ?: Rectangle(0, 0, owner.width, owner.height)
    val base = owner.font ?: g.font
    val lineHeight = g.getFontMetrics(base).height
    var y = area.y + (area.height - lineHeight * all.size) / 2
    for (line in all) {
      val widths = line.map { g.getFontMetrics(font(base, it)).stringWidth(it.text) }
      var x = area.x + (area.width - widths.sum()) / 2
      line.forEachIndexed { i, f ->
        val fm = g.getFontMetrics(font(base, f))
        g.font = font(base, f)
        g.color = f.attributes.fgColor ?: java.awt.Color.GRAY
        g.drawString(f.text, x, y + fm.ascent)
        if (f.attributes.style and SimpleTextAttributes.STYLE_UNDERLINE != 0) g.drawLine(x, y + fm.ascent + 1, x + widths[i], y + fm.ascent + 1)
        f.bounds = Rectangle(x, y, widths[i], lineHeight)
        x += widths[i]
      }
      y += lineHeight
    }
  }

  private fun font(base: Font, f: Fragment) = base.deriveFont(f.attributes.fontStyle)
}
