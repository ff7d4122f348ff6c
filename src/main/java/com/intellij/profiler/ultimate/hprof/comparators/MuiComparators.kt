package com.intellij.profiler.ultimate.hprof.comparators

import com.intellij.profiler.ultimate.hprof.api.MuiInstance

object MuiComparators {
  /** By retained size (unknown first), then by shallow size. */
  fun comparingElements(): Comparator<MuiInstance> =
    compareBy<MuiInstance> { it.retainedSize ?: -1L }.thenComparingLong { it.instanceSize }
}
