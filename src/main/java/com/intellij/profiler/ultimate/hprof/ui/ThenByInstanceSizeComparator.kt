/*
 * Adds a tie-breaker to a comparator, ordering classes ascending by instance size when the
 * previous comparator returns 0.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.hprof.api.MuiType

import java.util.Comparator

class ThenByInstanceSizeComparator(
  private val previous: Comparator<MuiType>
) : Comparator<MuiType> {
  override fun compare(a: MuiType, b: MuiType): Int {
    val previousCompare = previous.compare(a, b)
    // For example, with equal previous order and sizes 16 and 24, the result is negative.
    return if (previousCompare != 0) previousCompare else a.instanceSize.compareTo(b.instanceSize)
  }
}
