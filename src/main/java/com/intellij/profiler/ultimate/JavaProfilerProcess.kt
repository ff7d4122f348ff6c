/*
 * Runs a Java profiling session whose result is a JFR dump file. prepareDumpBeforeReading first
 * fetches the dump from a remote target when the communicator started a new process there.
 * readPreparedDump then parses the file, or, when it is empty, hands an error context to the
 * troubleshooter. Stopping looks up the target process id through the communicator, and subclasses
 * supply the actual stop for a known id.
 */
package com.intellij.profiler.ultimate

import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.profiler.FileBasedProfilerProcess
import com.intellij.profiler.api.CopyFileDumpWriter
import com.intellij.profiler.api.Inactive
import com.intellij.profiler.api.ProfilerDumpFileParsingResult
import com.intellij.profiler.api.ProfilerState
import com.intellij.profiler.api.ProfilerTargetProcess
import com.intellij.profiler.ultimate.jfr.JFRFileParser
import java.io.File
import java.util.concurrent.CountDownLatch

abstract class JavaProfilerProcess<TargetProcess : ProfilerTargetProcess>(
  project: Project,
  val communicator: ProfilerProcessCommunicator<TargetProcess>,
  private val profilerOptions: JavaProfilerOptions) : FileBasedProfilerProcess<TargetProcess>(project,
                                                                                              communicator.targetProcess,
                                                                                              profilerOptions.resultSnapshot) {
  open val troubleshooter: JavaProfilerTroubleshooter = JavaProfilerTroubleshooter.Default()
  val startTimeMs = System.currentTimeMillis()
  private var isInTroubleshootMode = false

  val targetProcessIdOrNull: Int?
    get() = communicator.targetProcessId

  val targetProcessHandler: ProcessHandler
    get() = communicator.targetProcessHandler

  init {
    // Makes the communicator a child disposable, so it is disposed together with this process.
    Disposer.register(this, communicator)
    initTargetProcessLifecycleListener(communicator.targetProcessHandler)
  }

  override fun prepareDumpBeforeReading() {
    @Suppress("DEPRECATION")
    ApplicationManager.getApplication().assertIsNonDispatchThread()
    // Only a communicator that launched a new process on the target needs a download. For other
    // communicators the dump is already where it will be read.
    if (communicator is NewProcessStartedOnTargetCommunicator) {
      downloadDumpFromTarget(communicator)
    }
  }

  override fun readPreparedDump(dump: File, indicator: ProgressIndicator): ProfilerState {
    if (dump.length() == 0L) {
      // The flag is true only while analyzeAndReport runs, so an empty dump read again from inside
      // troubleshooting yields Inactive.
      if (isInTroubleshootMode) return Inactive // prevent neverending recursion of collecting information about the failure.
      isInTroubleshootMode = true
      val errorContext = JavaProfilerErrorContext(this, dump, indicator, communicator, profilerOptions.toString(),
                                                  System.currentTimeMillis() - startTimeMs)
      val troubleshootingResult = troubleshooter.analyzeAndReport(errorContext)
      isInTroubleshootMode = false
      return troubleshootingResult
    }

    val result: ProfilerDumpFileParsingResult = JFRFileParser(project).parse(dump, indicator)
    // Only temporary snapshots get a writer, which copies the dump with a jfr extension under the
    // target's full name and attach timestamp. Otherwise the writer is null.
    val writer = if (profilerOptions.resultSnapshot.temp) CopyFileDumpWriter(dump, targetProcess.fullName, attachedTimestamp, "jfr") else null
    return result.asProfilerState(writer)
  }

  private fun downloadDumpFromTarget(communicator: NewProcessStartedOnTargetCommunicator) {
    // The latch makes the download blocking: the caller waits until the background task counts
    // down in finally, whether the download succeeded or failed.
    val latch = CountDownLatch(1)
    object : Task.Backgroundable(project, profilerMessage("download.profiler.dump.from.target.progress.title")) {
      override fun run(indicator: ProgressIndicator) {
        try {
          communicator.performDownload(dumpFileWhenTargetProcessFinished.toPath(), indicator)
        }
        catch (e: Exception) {
          // The failure is stored rather than thrown, so the waiting caller is still released.
          couldNotDownloadDumpFromTargetException = CouldNotDownloadProfilerDumpFromTargetException(e)
        }
        finally {
          latch.countDown()
        }
      }
    }.queue()
    // prepareDumpBeforeReading asserts a non-dispatch thread before reaching this wait.
    latch.await()
  }

  protected abstract fun doStop(targetProcessId: Int): Boolean

  /**
   * Returns false without calling the subclass when the communicator refuses to stop or no target
   * process id is known.
   */
  final override fun doStop(): Boolean {
    if (!canBeStopped()) return false
    val targetProcessId = communicator.targetProcessId
    return if (targetProcessId != null) {
      doStop(targetProcessId)
    }
    else {
      false
    }
  }

  override fun canBeStopped(): Boolean {
    return communicator.canBeStopped()
  }
}
