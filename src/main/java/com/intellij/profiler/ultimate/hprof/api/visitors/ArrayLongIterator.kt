package com.intellij.profiler.ultimate.hprof.api.visitors

/** Iterates over at most [limit] (all when negative) of [ids] starting at [offset]. */
class ArrayLongIterator(private val ids: LongArray, limit: Int, offset: Int) : LongIterator() {
  private var index = offset
  private val end = if (limit < 0) ids.size else minOf(ids.size, offset + limit)

  override fun hasNext(): Boolean = index < end

  override fun nextLong(): Long = ids[index++]
}
