/*
 * Keeps the visited elements in a list with an index to the current one, like a browser history:
 * adding an element after going back drops everything ahead of the current one.
 */
package com.intellij.profiler.ultimate.hprof.ui.sunburst

/** Back and forward navigation over the visited elements. */
class NavigationHistorySupport<T> {
  private val history = ArrayList<T>()
  private var current = -1

  fun add(element: T) {
    // Adding the element that is already current changes nothing, so visiting the same element
    // twice in a row adds no entry.
    if (current >= 0 && history[current] == element) return
    // Example: history A, B, C with current at A after two steps back; adding D leaves A, D.
    while (history.size > current + 1) history.removeAt(history.size - 1)
    history += element
    current = history.size - 1
  }

  fun hasPrev(): Boolean = current > 0
  fun hasNext(): Boolean = current < history.size - 1
  /**
   * Reading prev or next moves the index, so each read is a step of navigation, not a peek.
   */
  val prev: T? get() = if (hasPrev()) history[--current] else null
  val next: T? get() = if (hasNext()) history[++current] else null

  fun clear() {
    history.clear()
    current = -1
  }
}
