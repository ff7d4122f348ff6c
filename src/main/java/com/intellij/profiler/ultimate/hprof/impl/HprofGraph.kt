/*
 * Presents the instance reference graph as a Graph with one synthetic ROOT node whose successors
 * are the given roots. It also maps between node keys and dense indices, with ROOT at 0 and
 * instance k at k + 1.
 */
package com.intellij.profiler.ultimate.hprof.impl

import com.intellij.profiler.ultimate.hprof.dom.Graph
import com.intellij.profiler.ultimate.hprof.dom.Remap

class HprofGraph(private val roots: Set<Int>,
                 private val totalInstances: Int,
                 private val outbounds: (Int) -> IntArray,
                 private val inbounds: (Int) -> IntArray
): Graph<Int>, Remap<Int> {
  companion object {
    const val ROOT = -999
  }

  override fun root(): Int = ROOT

  /**
   * One extra slot for ROOT.
   */
  override fun size(): Int = totalInstances + 1

  override fun successors(node: Int): Iterator<Int> =
    if (node == ROOT) roots.iterator() else outbounds(node).iterator()

  /**
   * ROOT has no predecessors; for a root instance, ROOT is added to a copy of its inbound array.
   */
  override fun predecessors(node: Int): Iterator<Int>? =
    if (node == ROOT) null else {
      val result = inbounds(node).let {
        if (roots.contains(node)) {
          it + ROOT
        }
        else {
          it
        }
      }
      result.iterator()
    }

  /**
   * Yields instances 0 through totalInstances - 1 only, never ROOT.
   */
  override fun iterator(): Iterator<Int> {
    return object : Iterator<Int>, MutableIterator<Int> {
      var index = 0

      override fun hasNext(): Boolean =
        index < totalInstances

      override fun next(): Int = index++

      override fun remove() {}
    }
  }


  /**
   * For example, instance 5 maps to 6, and toObject(6) maps it back to 5.
   */
  override fun toInt(key: Int): Int {
    return if (key == ROOT) {
      0
    } else {
      key + 1
    }
  }

  override fun toObject(index: Int): Int? {
    return if (index < 0) {
      null
    } else if (index == 0) {
      ROOT
    } else {
      index - 1
    }
  }
}
