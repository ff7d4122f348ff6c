/*
 * Walks the objects reachable from a set of root ids in breadth-first order, yielding object
 * indices.
 */
package com.intellij.profiler.ultimate.hprof.impl.utils

import com.intellij.profiler.ultimate.hprof.utils.IntMultimap
import it.unimi.dsi.fastutil.ints.IntArrayList
import java.util.BitSet
import java.util.function.LongToIntFunction

/** Indices of the objects reachable from [roots] over [outbounds], breadth first. */
class LiveObjectIterator(roots: Iterator<Long>, total: Int, remap: LongToIntFunction, private val outbounds: IntMultimap) : IntIterator() {
  private val visited = BitSet(total)
  private val queue = IntArrayList()
  private var head = 0

  init {
    // Roots that remap to a negative index are skipped, and a duplicate root is queued only once.
    roots.forEach { add(remap.applyAsInt(it)) }
  }

  private fun add(index: Int) {
    if (index >= 0 && !visited[index]) {
      visited.set(index)
      queue.add(index)
    }
  }

  override fun hasNext(): Boolean = head < queue.size

  override fun nextInt(): Int {
    val index = queue.getInt(head++)
    // Successors are queued only when an index is returned, so the queue grows as the caller
    // iterates.
    outbounds.get(index).forEach(::add)
    return index
  }
}
