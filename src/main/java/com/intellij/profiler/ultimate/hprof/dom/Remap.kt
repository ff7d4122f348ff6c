package com.intellij.profiler.ultimate.hprof.dom

/** Maps graph nodes to indices 0 until [Graph.size] (the root to 0) and back. */
interface Remap<T> {
  fun toInt(key: T): Int
  fun toObject(index: Int): T?
}
