package com.intellij.profiler.ultimate.hprof.impl.utils

import com.intellij.profiler.ultimate.hprof.utils.IntMultimap
import it.unimi.dsi.fastutil.ints.IntArrayList
import java.io.Closeable
import java.util.function.LongToIntFunction

/**
 * Breadth-first walk from object [id] over [inbounds] (towards the objects that refer to it); the referrers of an object
 * are walked only when [expand] allows. [predcessor] gives the object through which one was reached.
 */
class BfsObjectIterator(id: Long, total: Int, remap: LongToIntFunction, private val inbounds: IntMultimap,
                        private val expand: (BfsObjectIterator, Int) -> Boolean) : IntIterator(), Closeable {
  private val parent = IntArray(total) { UNSEEN }
  private val queue = IntArrayList()
  private var head = 0

  init {
    val start = remap.applyAsInt(id)
    if (start >= 0) {
      parent[start] = -1
      queue.add(start)
    }
  }

  fun predcessor(index: Int): Int = parent[index]

  override fun hasNext(): Boolean = head < queue.size

  override fun nextInt(): Int {
    val index = queue.getInt(head++)
    if (expand(this, index)) {
      for (referrer in inbounds.get(index)) {
        if (parent[referrer] == UNSEEN) {
          parent[referrer] = index
          queue.add(referrer)
        }
      }
    }
    return index
  }

  override fun close() {}

  private companion object {
    const val UNSEEN = -2
  }
}
