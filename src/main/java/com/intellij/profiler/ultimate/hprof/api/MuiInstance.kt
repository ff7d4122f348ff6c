package com.intellij.profiler.ultimate.hprof.api

/** An object of a heap snapshot. */
interface MuiInstance : MuiElement {
  val id: Long
  val type: MuiType
  /** Shallow size. */
  val instanceSize: Long
  /** Null until retained sizes are calculated. */
  val retainedSize: Long?
}
