package com.intellij.profiler.ultimate.hprof.api

interface MuiThread {
  /** Id of the thread object. */
  val id: Long
  val name: String
  val threadId: Long
  val frames: List<String>
}
