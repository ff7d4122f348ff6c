/*
 * A mouse-event predicate that accepts only left-button events with a click count of exactly one,
 * so double clicks fail it.
 */
package com.intellij.profiler.ultimate.welcome

import java.awt.event.MouseEvent

import javax.swing.SwingUtilities

internal object LeftSingleClickFilter : (MouseEvent) -> Boolean {
  override fun invoke(e: MouseEvent): Boolean = SwingUtilities.isLeftMouseButton(e) && e.clickCount == 1
}
