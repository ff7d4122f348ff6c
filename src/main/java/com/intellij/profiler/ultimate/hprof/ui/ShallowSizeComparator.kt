package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.hprof.api.MuiType

/** Orders classes by the shallow size of all their instances. */
class ShallowSizeComparator : Comparator<MuiType> {
  /**
   * Ascending: the class with fewer bytes in all its instances sorts first.
   */
  override fun compare(a: MuiType, b: MuiType): Int = a.totalSize.compareTo(b.totalSize)
}
