package com.intellij.profiler.ultimate

import com.intellij.execution.process.BaseOSProcessHandler
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.Disposable
import com.intellij.profiler.api.AttachableTargetProcess
import com.intellij.profiler.api.ProfilerTargetProcess
import com.intellij.profiler.ultimate.async.StartedExternallyProcess
import com.intellij.profiler.ultimate.async.StartedFromExternalSystemProcess
import com.intellij.profiler.ultimate.async.TargetProcessBase

/** Connects a profiler process with the process it profiles: its pid (if it is local) and its process handler. */
interface ProfilerProcessCommunicator<T : ProfilerTargetProcess> : Disposable {
  val targetProcess: T
  /** Local pid of the target, `null` if the target does not run on this machine. */
  val targetProcessId: Int?
  val targetProcessHandler: ProcessHandler
  /**
   * Only a target with a local pid can be stopped.
   */
  fun canBeStopped(): Boolean = targetProcessId != null
  /**
   * By default there is nothing to release.
   */
  override fun dispose() = Unit
}

/** A local JVM started by a run configuration with the profiler agent in its command line. */
class NewProcessStartedWithProfilerCommunicator(targetName: String, override val targetProcessHandler: OSProcessHandler) :
  ProfilerProcessCommunicator<AttachableTargetProcess> {
  /**
   * The pid comes from the OS process and is narrowed from Long to Int.
   */
  override val targetProcessId: Int = targetProcessHandler.process.pid().toInt()
  /**
   * The target process is identified by that same pid.
   */
  override val targetProcess: AttachableTargetProcess = TargetProcessBase(targetProcessId, targetName)
  override fun toString() = "NewProcessStartedWithProfilerCommunicator(pid=$targetProcessId)"
}

/** A JVM started with the profiler, but not on this machine (a run target): it is profiled until it ends. */
open class NewProcessStartedExternallyCommunicator(targetName: String, targetProcessHandler: BaseOSProcessHandler) :
  ProfilerProcessCommunicator<StartedExternallyProcess> {
  override val targetProcess = StartedExternallyProcess(targetName)
  /**
   * This is always null because the process does not run on this machine, so it cannot be stopped
   * from here.
   */
  override val targetProcessId: Int? get() = null
  override val targetProcessHandler: ProcessHandler = targetProcessHandler
  override fun toString() = "${javaClass.simpleName}(${targetProcess.fullName})"
}

/** A JVM started by an external system (Gradle) with the profiler: it is profiled until it ends. */
class NewProcessStartedFromGradleCommunicator(targetName: String, override val targetProcessHandler: ProcessHandler) :
  ProfilerProcessCommunicator<StartedFromExternalSystemProcess> {
  override val targetProcess = StartedFromExternalSystemProcess(targetName)
  /**
   * This is always null, so a Gradle-started target cannot be stopped through this communicator.
   */
  override val targetProcessId: Int? get() = null
  override fun toString() = "NewProcessStartedFromGradleCommunicator(${targetProcess.fullName})"
}

/** Thrown by the alive check of [AttachedToAlreadyRunningProcessCommunicator] to end its periodic runs once the target is gone. */
internal class TargetProcessTerminatedException : RuntimeException("target process has terminated")
