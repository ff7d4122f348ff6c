// Stand-in for the IntelliJ Platform: hover listeners (the mouse entering, moving over and leaving a component or any of
// its children, in the component's coordinates; the hovered list index)
package com.intellij.ui.hover

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.AWTEvent
import java.awt.Component
import java.awt.Toolkit
import java.awt.event.AWTEventListener
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.SwingUtilities

abstract class HoverListener {
  abstract fun mouseEntered(component: Component, x: Int, y: Int)
  abstract fun mouseMoved(component: Component, x: Int, y: Int)
  abstract fun mouseExited(component: Component)

  fun addTo(component: JComponent) {
    var inside = false
    val listener = AWTEventListener { e ->
      val source = (e as? MouseEvent)?.component ?: return@AWTEventListener
      if (source !== component && !SwingUtilities.isDescendingFrom(source, component)) return@AWTEventListener
      val p = SwingUtilities.convertPoint(source, e.point, component)
      when (e.id) {
        MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_DRAGGED ->
          if (inside) mouseMoved(component, p.x, p.y) else { inside = true; mouseEntered(component, p.x, p.y) }
        MouseEvent.MOUSE_EXITED -> if (inside && !component.contains(p)) { inside = false; mouseExited(component) }
      }
    }
    Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.MOUSE_EVENT_MASK or AWTEvent.MOUSE_MOTION_EVENT_MASK)
    component.putClientProperty(this, listener)
  }

  fun addTo(component: JComponent, parent: Disposable) {
    addTo(component)
    Disposer.register(parent) { removeFrom(component) }
  }

  fun removeFrom(component: JComponent) {
    (component.getClientProperty(this) as? AWTEventListener)?.let { Toolkit.getDefaultToolkit().removeAWTEventListener(it) }
    component.putClientProperty(this, null)
  }
}

/** Tracks the list item under the mouse. */
abstract class ListHoverListener : HoverListener() {
  abstract fun onHover(list: JList<*>, index: Int)

  override fun mouseEntered(component: Component, x: Int, y: Int) = mouseMoved(component, x, y)
  override fun mouseMoved(component: Component, x: Int, y: Int) {
    val list = component as? JList<*> ?: return
    val i = list.locationToIndex(java.awt.Point(x, y)).takeIf { it >= 0 && list.getCellBounds(it, it)?.contains(x, y) == true } ?: -1
    update(list, i)
  }
  override fun mouseExited(component: Component) { (component as? JList<*>)?.let { update(it, -1) } }

  private val last = java.util.WeakHashMap<JList<*>, Int>()
  private fun update(list: JList<*>, index: Int) {
    list.putClientProperty(KEY, index)
    if ((last[list] ?: -1) == index) return
    last[list] = index
    onHover(list, index)
  }

  companion object {
    private const val KEY = "ListHoverListener.hoveredIndex"
    @JvmField val DEFAULT: ListHoverListener = object : ListHoverListener() {
      override fun onHover(list: JList<*>, index: Int) = list.repaint()
    }
    @JvmStatic fun getHoveredIndex(list: JList<*>): Int = list.getClientProperty(KEY) as? Int ?: -1
  }
}
