package com.intellij.profiler.ultimate.async

import com.intellij.profiler.api.AttachableTargetProcess
import com.intellij.profiler.api.ProfilerTargetProcess

/** A local process known by its pid and name. */
open class TargetProcessBase(override val pid: Int, override val fullName: String) : AttachableTargetProcess {
  override val shortName: String get() = fullName
  override fun toString() = "TargetProcessBase(pid=$pid, $fullName)"
}

/** A process started with the profiler somewhere else (a run target): it has no local pid. */
open class StartedExternallyProcess(override val fullName: String) : ProfilerTargetProcess {
  override val shortName: String get() = fullName
  override fun toString() = "${javaClass.simpleName}($fullName)"
}

/** A process started with the profiler by an external system (Gradle). */
class StartedFromExternalSystemProcess(fullName: String) : StartedExternallyProcess(fullName)
