package com.intellij.profiler.ultimate.hprof.utils

import java.io.Closeable
import java.nio.file.Files
import java.util.function.Function
import java.nio.file.Path

/**
 * Adjacency lists of [size] keys in two files made by [files]: "head" (start of each key's values, size + 1 entries)
 * and "data" (the values of all keys one after another).
 */
class IntMultimap private constructor(size: Int, edges: Long, files: Function<String, Path>, counts: ((Int) -> Int)?) : Closeable {
  private val head: IntList
  private val data: IntList
  private var fill: IntList? = null

  /** Opens lists written before. */
  constructor(size: Int, files: Function<String, Path>) : this(size, Files.size(files.apply("data")) / Integer.BYTES, files, null)

  /** Creates empty lists where key i takes [counts] (i) values. */
  constructor(size: Int, edges: Long, counts: (Int) -> Int, files: Function<String, Path>) : this(size, edges, files, counts)

  init {
    require(edges <= Int.MAX_VALUE) { "Too many references: $edges" }
    if (counts == null) {
      head = IntList.FileBuffer(size + 1, files.apply("head"))
      data = IntList.FileBuffer(edges.toInt(), files.apply("data"))
    }
    else {
      head = IntList.FileBuffer(size + 1, files.apply("head"), *BBUtils.REWRITE_TEMP)
      data = IntList.FileBuffer(edges.toInt(), files.apply("data"), *BBUtils.REWRITE_TEMP)
      val fill = IntList.OffHeap(size)
      var start = 0
      for (i in 0 until size) {
        head.put(i, start)
        fill.put(i, start)
        start += counts(i)
      }
      head.put(size, start)
      this.fill = fill
    }
  }

  fun add(key: Int, value: Int) {
    val fill = fill!!
    val at = fill[key]
    data.put(at, value)
    fill.put(key, at + 1)
  }

  fun get(key: Int): IntArray {
    if (key < 0) return IntArray(0)
    val from = head[key]
    return IntArray(head[key + 1] - from) { data[from + it] }
  }

  override fun close() {
    fill = null
  }
}
