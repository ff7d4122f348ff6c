package com.intellij.profiler.api

/** The state of a profiler process, from attaching to showing its result. */
sealed class ProfilerState {
  /** The profiler is collecting data in the target process. */
  open val isActive: Boolean get() = false
}

/** Not attached (yet). */
object Inactive : ProfilerState()

/** Collecting data. */
object Attached : ProfilerState() {
  override val isActive: Boolean get() = true
}

/** The profiler was stopped and its dump is being read. */
object ReadingData : ProfilerState()

/** The dump was read and is being parsed. */
object ParsingData : ProfilerState()

/** The result: [data] to show; [dumpWriter] saves the dump somewhere else, if it is a temporary file. */
class DataReady(val data: ProfilerData, val dumpWriter: ProfilerDumpWriterBase? = null) : ProfilerState()

/** Profiling failed: [reason] tells the user why. */
open class ProfilerError(val reason: String) : ProfilerState()

/** Profiling failed; [actions] are offered to the user with the message. */
class ProfilerErrorWithContext(reason: String, val actions: Array<com.intellij.notification.NotificationAction>) : ProfilerError(reason)

/** An error was found and worked around: the data is back (another state with it follows). */
object RecoveredFromProfilerError : ProfilerState()

/** The target process ended without a result. */
object Terminated : ProfilerState()

/** The profiler process is disposed. */
object Disposed : ProfilerState()

/** What a dump parser gives: the data or why there is none. */
sealed class ProfilerDumpFileParsingResult {
  fun asProfilerState(writer: ProfilerDumpWriterBase? = null): ProfilerState = when (this) {
    is Success -> DataReady(data, writer)
    is Failure -> ProfilerError(message)
  }
}

class Success(val data: ProfilerData) : ProfilerDumpFileParsingResult()

class Failure(val message: String) : ProfilerDumpFileParsingResult()
