package com.intellij.profiler.ultimate.hprof.api.visitors

/** Adds every value to [list]. */
class CollectMuiVisitor<T>(private val list: MutableList<in T>) : MuiVisitor<T> {
  override fun accept(value: T): Boolean = list.add(value).let { true }
}
