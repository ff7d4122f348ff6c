package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.hprof.api.MuiType

/** Orders classes by their instance counts. */
class InstanceCountComparator : Comparator<MuiType> {
  /**
   * Ascending order. The table applies the descending direction.
   */
  override fun compare(a: MuiType, b: MuiType): Int = a.instanceCount.compareTo(b.instanceCount)
}
