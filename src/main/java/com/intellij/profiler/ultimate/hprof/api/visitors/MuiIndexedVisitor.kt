package com.intellij.profiler.ultimate.hprof.api.visitors

/** Visitor that numbers the values of each visit from 0. */
abstract class MuiIndexedVisitor<T> : MuiVisitor<T> {
  private var index = 0

  override fun preVisit() {
    index = 0
  }

  override fun accept(value: T): Boolean = accept(index++, value)

  abstract fun accept(index: Int, value: T): Boolean
}
