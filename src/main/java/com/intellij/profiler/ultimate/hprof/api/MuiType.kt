package com.intellij.profiler.ultimate.hprof.api

/** A class of a heap snapshot with its instance count and sizes. */
interface MuiType : MuiElement {
  val id: Long
  val name: String?
  val shortName: String
  val isArray: Boolean
  val instanceCount: Int
  /** Shallow size of all instances. */
  val totalSize: Long
  /** Shallow size of one instance (average for arrays). */
  val instanceSize: Long
  /** Null until retained sizes are calculated. */
  val retainedSize: Long?
}
