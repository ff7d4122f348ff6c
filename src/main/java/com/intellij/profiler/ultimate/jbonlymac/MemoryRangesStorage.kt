package com.intellij.profiler.ultimate.jbonlymac

import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.parseHexLong
import com.intellij.profiler.ultimate.model.JavaCachingStackElementReader
import com.intellij.profiler.ultimate.model.UnknownMemoryJavaCall

/** The memory range [start, end) and what lies there. */
class MemoryRangeWithData<out T>(val start: Long, val end: Long, val data: T) {
  operator fun contains(address: Long) = address in start until end
}

/** A method the JIT compiled: its frames, the outermost first (more than one if calls were inlined into it). */
class CompiledMethod(val all: List<BaseCallStackElement>)

/**
 * Memory ranges searchable by address. The ranges are put in buckets of [bucketSize] bytes; where ranges overlap
 * (code unloaded, other code loaded at the same place) the one added last wins.
 */
class MemoryRangesStorage<out T>(ranges: List<MemoryRangeWithData<T>>, private val bucketSize: Long) {
  private val buckets = HashMap<Long, MutableList<MemoryRangeWithData<T>>>()

  var totalRequests = 0L
    private set
  var outOfRangeRequests = 0L
    private set

  init {
    for (range in ranges) {
      if (range.end <= range.start) continue
      for (bucket in range.start / bucketSize..(range.end - 1) / bucketSize) buckets.getOrPut(bucket) { mutableListOf() }.add(range)
    }
  }

  @Synchronized
  fun find(address: Long): T? {
    totalRequests++
    val range = buckets[address / bucketSize]?.lastOrNull { address in it }
    if (range == null) outOfRangeRequests++
    return range?.data
  }

  companion object {
    val EMPTY = MemoryRangesStorage<Nothing>(emptyList(), 1)
  }
}

internal fun findBestReplace(compiledMethods: MemoryRangesStorage<out CompiledMethod>, address: Long): CompiledMethod? =
  compiledMethods.find(address)

/**
 * Parses a `method_load:` event of the agent's log: `<code address, hex> <code size, hex> <frame>[;<inlined frame>...]`,
 * frames as `package/Class.method`, the outermost first.
 */
internal fun parseCompiledMethod(reader: JavaCachingStackElementReader, data: String): MemoryRangeWithData<CompiledMethod> {
  val (address, size, frames) = data.trim().split(' ', limit = 3)
  val start = address.parseHexLong()
  return MemoryRangeWithData(start, start + size.parseHexLong(), CompiledMethod(frames.split(';').map { reader.parseJavaCall(it.trim()) }))
}

/** Counts the unknown-memory frames that were mapped to compiled Java methods and those that were not. */
class CallsMappingStatistics {
  var mapped = 0
    private set
  var unmapped = 0
    private set

  fun update(calls: List<BaseCallStackElement>) {
    if (calls.any { it is UnknownMemoryJavaCall }) unmapped++ else mapped++
  }

  override fun toString() = "CallsMappingStatistics(mapped=$mapped, unmapped=$unmapped)"
}
