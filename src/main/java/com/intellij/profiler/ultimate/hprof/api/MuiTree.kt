/*
 * A tree walked from root(), with get() listing each node's children.
 */
package com.intellij.profiler.ultimate.hprof.api

interface MuiTree<out T> {
  fun root(): T
  fun get(instance: @UnsafeVariance T): List<T>
}
