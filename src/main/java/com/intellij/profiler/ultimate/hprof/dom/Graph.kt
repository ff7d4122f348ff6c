package com.intellij.profiler.ultimate.hprof.dom

/** Directed graph for [DominatorTree]: iterates over its nodes (without [root]). */
interface Graph<T> : Iterable<T> {
  fun root(): T
  fun size(): Int
  fun successors(node: T): Iterator<T>
  fun predecessors(node: T): Iterator<T>?
}
