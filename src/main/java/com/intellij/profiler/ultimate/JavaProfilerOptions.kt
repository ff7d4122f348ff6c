package com.intellij.profiler.ultimate

import com.intellij.execution.configurations.RunnerSettings
import com.intellij.profiler.SnapshotFile
import com.intellij.profiler.api.configurations.ProfilerConfigurationState
import java.io.File

/** Options a Java profiler process is started with; [resultSnapshot] is where the profiler writes its result. */
interface JavaProfilerOptions {
  val resultSnapshot: SnapshotFile
}

/** Runner settings of the profiler runner: their presence tells the run configuration extensions to add the profiler. */
class ProfilerRunnerSettings : RunnerSettings

abstract class AbstractJavaProfilerConfigurationState : ProfilerConfigurationState()

enum class DumpState {
  NON_EMPTY, EMPTY, NOT_EXIST;

  companion object {
    fun of(file: File): DumpState = when {
      !file.exists() -> NOT_EXIST
      file.length() == 0L -> EMPTY
      else -> NON_EMPTY
    }
  }
}

class CouldNotDownloadProfilerDumpFromTargetException(cause: Throwable) :
  Exception(profilerMessage("download.profiler.dump.from.target.failed", cause.message ?: cause.javaClass.simpleName), cause)

sealed class AttachResult
object Success : AttachResult()
object Canceled : AttachResult()
object TimeOut : AttachResult()
object NoSuchProcess : AttachResult()
class AttachFailed(val message: String) : AttachResult()
