/*
 * Orders classes ascending by the total retained size of their collected instances in the supplied
 * map.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.hprof.api.MuiInstance
import com.intellij.profiler.ultimate.hprof.api.MuiType

import java.util.Comparator

class RootsRetainedSizeComparator(
  private val objects: Map<out MuiType, List<MuiInstance>>
) : Comparator<MuiType> {
  // compares classes by the summed retained size of their collected objects
  override fun compare(a: MuiType, b: MuiType): Int {
    // Sums are recomputed on every comparison, and each compared type must be a map key. For
    // example, sizes 10 + 20 against 25 give 30 > 25, so a sorts after b.
    val sumA = objects[a]!!.stream().mapToLong(InstanceToLongFunction(ObjectRetainedSizeSelector)).sum()
    val sumB = objects[b]!!.stream().mapToLong(InstanceToLongFunction(ObjectRetainedSizeSelector)).sum()
    return sumA.compareTo(sumB)
  }
}
