// Stand-in for the IntelliJ Platform: RelativePoint, a point in a component's coordinates
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

open class RelativePoint(val component: Component, val point: Point) {
  constructor(event: MouseEvent) : this(event.component, event.point)

  /** The point on the screen (the component's own coordinates if it is not showing). */
  val screenPoint: Point
    get() = Point(point).also { if (component.isShowing) SwingUtilities.convertPointToScreen(it, component) }

  companion object {
    @JvmStatic fun getCenterOf(component: Component): RelativePoint = RelativePoint(component, Point(component.width / 2, component.height / 2))
    @JvmStatic fun fromScreen(screenPoint: Point): RelativePoint = RelativePoint(javax.swing.JPanel(), screenPoint)
  }
}
