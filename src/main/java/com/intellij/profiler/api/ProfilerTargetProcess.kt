package com.intellij.profiler.api

import com.intellij.profiler.commonProfilerMessage

/** A process a profiler profiles. */
interface ProfilerTargetProcess {
  val fullName: String
  val shortName: String get() = fullName
}

/** A local process a profiler can attach to by its [pid]. */
interface AttachableTargetProcess : ProfilerTargetProcess {
  val pid: Int
}

/** Attaching a profiler failed; the message is shown to the user. */
open class AttachFailedException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** Attaching was canceled by the user: nothing is shown. */
object AttachCanceledException : AttachFailedException("Attach canceled") {
  private fun readResolve(): Any = AttachCanceledException
}

fun attachFailedTimeout(target: AttachableTargetProcess): AttachFailedException =
  AttachFailedException(commonProfilerMessage("profiler.attach.failed.timeout", target.pid.toString(), target.fullName))

fun attachFailedCantGrubPid(target: AttachableTargetProcess): AttachFailedException =
  AttachFailedException(commonProfilerMessage("profiler.attach.failed.no.process", target.pid.toString(), target.fullName))
