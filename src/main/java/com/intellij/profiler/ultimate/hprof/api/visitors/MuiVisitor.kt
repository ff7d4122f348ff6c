package com.intellij.profiler.ultimate.hprof.api.visitors

/** Receives values one by one; [accept] returns false to stop. */
fun interface MuiVisitor<in T> {
  fun accept(value: T): Boolean
  fun preVisit() {}
  fun postVisit() {}
}
