// Stand-in for the IntelliJ Platform: BorderLayoutPanel, a JPanel with a BorderLayout and fluent adders
package com.intellij.util.ui.components

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import javax.swing.JPanel
import javax.swing.border.Border

open class BorderLayoutPanel @JvmOverloads constructor(hgap: Int = 0, vgap: Int = 0) : JPanel(BorderLayout(hgap, vgap)) {
  fun addToCenter(component: Component): BorderLayoutPanel = apply { add(component, BorderLayout.CENTER) }
  fun addToTop(component: Component): BorderLayoutPanel = apply { add(component, BorderLayout.NORTH) }
  fun addToBottom(component: Component): BorderLayoutPanel = apply { add(component, BorderLayout.SOUTH) }
  fun addToLeft(component: Component): BorderLayoutPanel = apply { add(component, BorderLayout.WEST) }
  fun addToRight(component: Component): BorderLayoutPanel = apply { add(component, BorderLayout.EAST) }
  fun withBorder(border: Border?): BorderLayoutPanel = apply { this.border = border }
  fun withBackground(background: Color?): BorderLayoutPanel = apply { this.background = background }
  fun withPreferredSize(width: Int, height: Int): BorderLayoutPanel = apply { preferredSize = Dimension(width, height) }
  fun andTransparent(): BorderLayoutPanel = apply { isOpaque = false }
  fun andOpaque(): BorderLayoutPanel = apply { isOpaque = true }
}
