package com.intellij.profiler.ultimate.hprof.api.visitors

import java.util.PriorityQueue

/**
 * Collects at most [maxItemCount] values: the first ones without a [comparator], else the first ones in its order.
 * [depth] is the expected number of values.
 */
open class MuiVisitorWithComparator<T>(depth: Int = 16, val maxItemCount: Int = Int.MAX_VALUE, val comparator: Comparator<*>? = null)
  : MuiVisitor<T> {
  @Suppress("UNCHECKED_CAST")
  private val order = comparator as Comparator<T>?
  private val list = ArrayList<T>(minOf(depth, maxItemCount, 10_000).coerceAtLeast(1))
  private val queue = order?.let { PriorityQueue(minOf(depth, maxItemCount, 10_000).coerceAtLeast(1), it.reversed()) }

  val result: List<T>
    get() = if (queue == null) ArrayList(list) else ArrayList(queue).apply { sortWith(order!!) }

  open fun isIgnored(value: T): Boolean = false

  override fun accept(value: T): Boolean {
    if (isIgnored(value)) return true
    if (queue == null) {
      list.add(value)
      return list.size < maxItemCount
    }
    queue.add(value)
    if (queue.size > maxItemCount) queue.poll()
    return true
  }
}
