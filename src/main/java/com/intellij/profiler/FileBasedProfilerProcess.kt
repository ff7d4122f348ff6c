package com.intellij.profiler

import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.Attached
import com.intellij.profiler.api.DataReady
import com.intellij.profiler.api.Inactive
import com.intellij.profiler.api.ProfileHistoryConfiguration
import com.intellij.profiler.api.ProfilerError
import com.intellij.profiler.api.ProfilerProcess
import com.intellij.profiler.api.ProfilerState
import com.intellij.profiler.api.ProfilerTargetProcess
import com.intellij.profiler.api.ReadingData
import com.intellij.profiler.api.Terminated
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import java.io.File

/**
 * A profiler that writes its result to a file ([resultSnapshot]): when the target process ends (or the profiler is stopped)
 * the file is read ([readPreparedDump]) and the data becomes the state.
 */
abstract class FileBasedProfilerProcess<TargetProcess : ProfilerTargetProcess>(
  project: Project,
  targetProcess: TargetProcess,
  val resultSnapshot: SnapshotFile
) : ProfilerProcess<TargetProcess>(project, targetProcess) {

  /** Where the dump is when the target process has finished. */
  val dumpFileWhenTargetProcessFinished: File get() = resultSnapshot.dumpFile

  /** Set when the dump could not be fetched from a remote target. */
  @Volatile
  protected var couldNotDownloadDumpFromTargetException: Exception? = null

  /** Gets the dump ready to read (e.g. downloads it); called in the background. */
  open fun prepareDumpBeforeReading() = Unit

  abstract fun readPreparedDump(dump: File, indicator: ProgressIndicator): ProfilerState

  /**
   * Reads [dump] into a state, measuring the time for the usage statistics; a result read from a snapshot folder file is
   * recorded in the recent snapshots.
   */
  fun readPreparedDumpAndReportStatistics(dump: File, indicator: ProgressIndicator): ProfilerState {
    val start = System.currentTimeMillis()
    val result = readPreparedDump(dump, indicator)
    ProfilerUsageTriggerCollector.logSnapshotParsed(project, dump.length(), System.currentTimeMillis() - start, result is DataReady)
    if (result is DataReady && !resultSnapshot.temp && dump.isFile) {
      ProfileHistoryConfiguration.getInstance(project).register(dump)
    }
    return result
  }

  /** Follows [handler]: when the target ends while profiling, the dump is read. */
  protected fun initTargetProcessLifecycleListener(handler: ProcessHandler) {
    handler.addProcessListener(object : ProcessAdapter() {
      override fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {
        onTerminateCalled()
      }

      override fun processTerminated(event: ProcessEvent) {
        handler.removeProcessListener(this)
        if (state != Attached) {
          if (state == Inactive) changeStateAndNotifyAsync(Terminated)
          return
        }
        ApplicationManager.getApplication().executeOnPooledThread {
          runUnderDumpReadIndicator { indicator ->
            changeStateAndNotifyAsync(ReadingData)
            prepareDumpBeforeReading()
            val downloadError = couldNotDownloadDumpFromTargetException
            changeStateAndNotifyAsync(
              if (downloadError != null) ProfilerError(downloadError.message ?: downloadError.javaClass.simpleName)
              else readPreparedDumpAndReportStatistics(dumpFileWhenTargetProcessFinished, indicator))
          }
        }
      }
    })
  }
}
