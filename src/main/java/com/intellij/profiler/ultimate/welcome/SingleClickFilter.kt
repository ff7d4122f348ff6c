/*
 * Predicate that accepts only events with a click count of exactly one.
 */
package com.intellij.profiler.ultimate.welcome

import java.awt.event.MouseEvent

internal object SingleClickFilter : (MouseEvent) -> Boolean {
  override fun invoke(e: MouseEvent) = e.clickCount == 1
}
