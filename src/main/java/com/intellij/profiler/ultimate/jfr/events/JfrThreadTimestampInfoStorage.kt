/*
 * Keeps one thread's events as index-aligned lists of starts, optional ends and infos, which set
 * fills together. forEach widens each stored event by half its interval. merge sorts samples and
 * folds them into a new durational storage.
 */
package com.intellij.profiler.ultimate.jfr.events

import it.unimi.dsi.fastutil.ints.IntArrayList
import kotlin.math.abs

class JfrThreadTimestampInfoStorage<T : Any>(
  val size: Int,
  areEventsDurational: Boolean,
  val eventInterval: (T) -> Int
) {
  val timestampStarts = IntArrayList(size)
  /**
   * Without ends, forEach uses the start as the end too.
   */
  val timestampEnds: IntArrayList? = if (areEventsDurational) IntArrayList(size) else null
  val infos = ArrayList<T>(size)

  fun isEmpty() = infos.isEmpty()

  fun set(timestampStart: Int, timestampEnd: Int, info: T) {
    timestampStarts.add(timestampStart)
    timestampEnds?.add(timestampEnd)
    infos.add(info)
  }

  inline fun forEach(action: (timestampStart: Int, timestampEnd: Int, info: T) -> Unit) {
    for (i in 0 until timestampStarts.size) {
      val info = infos[i]
      val interval = eventInterval(info)
      val timestampStart = timestampStarts.getInt(i)
      // With interval 10, start 100 and no end, the action gets 95 and 105.
      val actualTimestampStart = timestampStart - interval / 2
      val actualTimestampEnd = (timestampEnds?.getInt(i) ?: timestampStart) + interval / 2
      action(actualTimestampStart, actualTimestampEnd, info)
    }
  }

  // Joins consecutive samples of the same info lying closer than two sampling intervals into one durational event
  internal fun merge(wallClockIntervalMs: Double? = null): JfrThreadTimestampInfoStorage<T> {
    // Without a wall-clock interval, the same instance comes back unmerged.
    if (wallClockIntervalMs == null) return this
    val mergingInterval = (wallClockIntervalMs * 2).toInt()
    val sortedTimestamps = timestampStarts.zip(this.infos).sortedBy { it.first }
    val starts = ArrayList<Int>()
    val ends = ArrayList<Int>()
    val infos = ArrayList<T>()
    var currentStart = Int.MIN_VALUE
    var currentEnd = Int.MIN_VALUE
    var currentInfo: T? = null
    for ((start, info) in sortedTimestamps) {
      // Infos are compared by identity, and the gap is measured from the run's last sample. With a
      // 10 ms interval the limit is 20, so samples at 0, 15 and 30 become one event from 0 to 30.
      if (info === currentInfo && abs(start - currentEnd) < mergingInterval) {
        currentEnd = start
        continue
      }
      // Skipped on the first sample, while the sentinels are still unused.
      if (currentInfo != null) {
        starts.add(currentStart)
        ends.add(currentEnd)
        infos.add(currentInfo)
      }
      currentStart = start
      currentEnd = start
      currentInfo = info
    }
    if (currentInfo != null) {
      starts.add(currentStart)
      ends.add(currentEnd)
      infos.add(currentInfo)
    }
    // The result is durational and uses the truncated wall-clock interval for every event.
    return JfrThreadTimestampInfoStorage<T>(starts.size, true) { wallClockIntervalMs.toInt() }.apply {
      for (i in 0 until size) {
        set(starts[i], ends[i], infos[i])
      }
    }
  }
}
