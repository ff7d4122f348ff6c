// Stand-in for the IntelliJ Platform: com.intellij.ui.components.panels (HorizontalLayout, Wrapper, NonOpaquePanel, OpaquePanel)
package com.intellij.ui.components.panels

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager
import java.awt.LayoutManager2
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingConstants

/** Lays the visible components out from left to right with [gap] between them, vertically centered (or top/bottom). */
class HorizontalLayout @JvmOverloads constructor(private val gap: Int, private val verticalAlignment: Int = SwingConstants.CENTER) : LayoutManager2 {
  constructor(gap: Int, verticalAlignment: Int, @Suppress("UNUSED_PARAMETER") offset: Int, @Suppress("UNUSED_PARAMETER") extra: Any?) : this(gap, verticalAlignment)

  private fun visible(parent: Container) = parent.components.filter { it.isVisible }
  private fun size(parent: Container, pref: Boolean): Dimension {
    val shown = visible(parent)
    val sizes = shown.map { if (pref) it.preferredSize else it.minimumSize }
    val insets = parent.insets
    return Dimension(sizes.sumOf { it.width } + gap * maxOf(shown.size - 1, 0) + insets.left + insets.right,
                     (sizes.maxOfOrNull { it.height } ?: 0) + insets.top + insets.bottom)
  }
  override fun preferredLayoutSize(parent: Container) = size(parent, true)
  override fun minimumLayoutSize(parent: Container) = size(parent, false)
  override fun maximumLayoutSize(target: Container) = Dimension(Int.MAX_VALUE, Int.MAX_VALUE)
  override fun layoutContainer(parent: Container) {
    val insets = parent.insets
    val height = parent.height - insets.top - insets.bottom
    var x = insets.left
    for (c in visible(parent)) {
      val d = c.preferredSize
      val h = minOf(d.height, height)
      val y = insets.top + when (verticalAlignment) {
        SwingConstants.TOP -> 0
        SwingConstants.BOTTOM -> height - h
        else -> (height - h) / 2
      }
      c.setBounds(x, y, d.width, h)
      x += d.width + gap
    }
  }
  override fun addLayoutComponent(name: String?, comp: Component?) = Unit
  /**
   * Constraints passed with a component, such as LEFT, CENTER or RIGHT, are ignored in this stub,
   * so every visible component is placed left to right in container order; the platform's
   * HorizontalLayout puts components into left, center and right groups by those constraints.
   */
  override fun addLayoutComponent(comp: Component?, constraints: Any?) = Unit
  override fun removeLayoutComponent(comp: Component?) = Unit
  override fun getLayoutAlignmentX(target: Container?) = 0.5f
  override fun getLayoutAlignmentY(target: Container?) = 0.5f
  override fun invalidateLayout(target: Container?) = Unit

  companion object {
    const val LEFT = "LEFT"
    const val CENTER = "CENTER"
    const val RIGHT = "RIGHT"
  }
}

/** A panel holding one component (or laid out by the given layout). */
open class Wrapper(layout: LayoutManager? = BorderLayout()) : JPanel(layout) {
  constructor(content: JComponent?) : this() { setContent(content) }
  constructor(layout: LayoutManager?, content: JComponent?) : this(layout) { setContent(content) }
  var targetComponent: JComponent? = null

  open fun setContent(content: JComponent?) {
    removeAll()
    if (content != null) add(content, BorderLayout.CENTER)
    revalidate()
    repaint()
  }
}

open class NonOpaquePanel(layout: LayoutManager? = BorderLayout()) : Wrapper(layout) {
  constructor(content: JComponent?) : this() { setContent(content) }
  constructor(layout: LayoutManager?, content: JComponent?) : this(layout) { add(content) }
  init { isOpaque = false }
}

open class OpaquePanel(layout: LayoutManager? = BorderLayout()) : JPanel(layout) {
  init { isOpaque = true }
}
