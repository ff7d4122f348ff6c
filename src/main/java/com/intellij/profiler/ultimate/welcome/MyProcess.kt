package com.intellij.profiler.ultimate.welcome

import com.intellij.profiler.ultimate.JavaTargetProcess

/** A row of the process list: a running JVM and how it relates to this IDE. */
class MyProcess(
  val process: JavaTargetProcess,
  val isStartedFromCurrentProcess: Boolean,
  val isCurrentProcess: Boolean,
  val isIdeProcess: Boolean,
) {
  val pid: Int get() = process.pid
  val displayName: String get() = process.fullName
  /** The IDE itself and its helper JVMs (build daemons, compile servers). */
  val isDevelopmentTool: Boolean get() = isIdeProcess || isCurrentProcess

  override fun toString() = displayName
}
