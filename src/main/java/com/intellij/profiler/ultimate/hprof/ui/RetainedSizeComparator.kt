package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.hprof.api.MuiType

/** Orders classes by their retained sizes (unknown first). */
class RetainedSizeComparator : Comparator<MuiType> {
  /**
   * compareValues puts types with an unknown retained size first.
   */
  override fun compare(a: MuiType, b: MuiType): Int = compareValues(a.retainedSize, b.retainedSize)
}
