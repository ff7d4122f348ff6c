/*
 * Function object that returns a node's adjacent indices straight from the multimap.
 */
package com.intellij.profiler.ultimate.hprof.impl

import com.intellij.profiler.ultimate.hprof.utils.IntMultimap

internal class AdjacentNodes(private val adjacency: IntMultimap) : (Int) -> IntArray {
  override fun invoke(node: Int): IntArray = adjacency.get(node)
}
