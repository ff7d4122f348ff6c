/*
 * Attaches the async profiler agent to a running JVM, later tells that agent to stop and write its
 * dump, and turns the dump into profiler states. The companion's attach runs a background task
 * that loads the agent and sends any failure through the troubleshooter. It then resolves a
 * promise with the new process object. doStop, on a pooled thread, disposes the communicator,
 * loads the agent again with stop options and reads the dump file; tryReopenDump repeats that
 * read. onTerminateCalled sends a plain "stop" with a fixed timeout while the process is still
 * active.
 */
package com.intellij.profiler.ultimate.async

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.PerformInBackgroundOption
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.SystemInfo
import com.intellij.profiler.profilerMessage
import com.intellij.profiler.api.AttachFailedException
import com.intellij.profiler.api.AttachableTargetProcess
import com.intellij.profiler.api.Attached
import com.intellij.profiler.api.DataReady
import com.intellij.profiler.api.ProfilerError
import com.intellij.profiler.api.ProfilerErrorWithContext
import com.intellij.profiler.api.ProfilerTargetProcess
import com.intellij.profiler.api.ReadingData
import com.intellij.profiler.api.configurations.ProfilerConfigurationState
import com.intellij.profiler.ultimate.AttachFailed
import com.intellij.profiler.ultimate.AttachResult
import com.intellij.profiler.ultimate.AttachedToAlreadyRunningProcessCommunicator
import com.intellij.profiler.ultimate.Canceled
import com.intellij.profiler.ultimate.JavaProfilerErrorContext
import com.intellij.profiler.ultimate.JavaProfilerProcess
import com.intellij.profiler.ultimate.JavaProfilerTroubleshooter
import com.intellij.profiler.ultimate.ProfilerProcessCommunicator
import com.intellij.profiler.ultimate.Success
import com.intellij.profiler.ultimate.TimeOut
import com.intellij.profiler.ultimate.attachAgentUsingNativeJattach
import com.intellij.profiler.ultimate.tryCreateException
import com.intellij.profiler.ultimate.safeVMAttach
import com.intellij.profiler.ultimate.loadAgentWithoutCheck
import com.intellij.profiler.ultimate.async.troubleshooting.AsyncProfilerTroubleshooter
import com.intellij.profiler.ultimate.async.troubleshooting.report.LogErrorAsyncProfilerErrorReporter
import com.intellij.profiler.ultimate.async.troubleshooting.report.StatisticsAsyncProfilerErrorReporter
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import java.util.concurrent.TimeUnit
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

/**
 * The caller supplies attachedTimestamp; attach passes the current time at the moment the process
 * object is built, before the agent is loaded.
 */
class AsyncProfilerProcess<TargetProcess : ProfilerTargetProcess>(
  project: Project,
  communicator: ProfilerProcessCommunicator<TargetProcess>,
  override val profilerConfiguration: ProfilerConfigurationState,
  internal val agentConfiguration: AgentConfiguration,
  override val attachedTimestamp: Long
) : JavaProfilerProcess<TargetProcess>(project, communicator, agentConfiguration) {

  override val LOG: Logger = staticLogger
  /**
   * The log file is passed as a property reference, so the troubleshooter reads its current value
   * when it runs. Every error is given to both a logging reporter and a statistics reporter.
   */
  override val troubleshooter: JavaProfilerTroubleshooter = AsyncProfilerTroubleshooter(agentConfiguration::logFile).apply {
    addErrorReporter(LogErrorAsyncProfilerErrorReporter({ LOG }))
    addErrorReporter(StatisticsAsyncProfilerErrorReporter())
  }

  override val helpId: String = "procedures.profiler"

  @RequiresBackgroundThread
  fun tryReopenDump(attempts: Int, waitBetweenAttemptsMs: Long, indicator: ProgressIndicator): Boolean {
    changeStateAndNotifyAsync(ReadingData)
    val dumpFile = agentConfiguration.resultSnapshot.dumpFile
    repeat(attempts) {
      TimeUnit.MILLISECONDS.sleep(waitBetweenAttemptsMs)
      val result = readPreparedDumpAndReportStatistics(dumpFile, indicator)
      if (result is DataReady) {
        changeStateAndNotifyAsync(result)
        return true
      }
    }
    return false
  }

  /**
   * Returns true at once and does the work later on a pooled thread. If the state is not Attached
   * there, nothing happens, but the caller has still received true.
   */
  override fun doStop(targetProcessId: Int): Boolean {
    ApplicationManager.getApplication().executeOnPooledThread {
      if (state != Attached) {
        return@executeOnPooledThread
      }

      runUnderDumpReadIndicator { indicator ->
        Disposer.dispose(communicator)
        // The state shows ReadingData before the stop command, because the dump is read right
        // after it.
        changeStateAndNotifyAsync(ReadingData)

        // Passes -1 as the timeout, while onTerminateCalled passes 5000.
        val result = doAttachAgent(targetProcessId, agentConfiguration.agentPath, agentConfiguration.options.stopAgent(), -1, indicator)
        // Canceled returns without an error, so the state stays ReadingData. Success and any other
        // result map to null and go on to read the dump.
        val message = when (result) {
          is Canceled -> return@runUnderDumpReadIndicator
          is AttachFailed -> profilerMessage("profiler.error.cantStop", result.message)
          is TimeOut -> profilerMessage("profiler.error.timeout")
          else -> null
        }
        if (message != null) {
          changeStateAndNotifyAsync(ProfilerError(message))
          return@runUnderDumpReadIndicator
        }
        val dumpFile = agentConfiguration.resultSnapshot.dumpFile
        LOG.info("doStop, targetPid: $targetProcessId, dumpFile: ${dumpFile.absolutePath}")
        changeStateAndNotifyAsync(readPreparedDumpAndReportStatistics(dumpFile, indicator))
      }
    }
    return true
  }

  /**
   * Runs on the caller's thread without a progress indicator. It returns without sending "stop"
   * when the communicator has no target pid.
   */
  override fun onTerminateCalled() {
    if (state.isActive) {
      Disposer.dispose(communicator)
      val pid = communicator.targetProcessId ?: return
      doAttachAgent(pid, agentConfiguration.agentPath, "stop", TERMINATE_AGENT_TIMEOUT)
    }
  }

  companion object {
    private val staticLogger = Logger.getInstance(AsyncProfilerProcess::class.java)

    /**
     * Five seconds, in milliseconds.
     */
    private const val TERMINATE_AGENT_TIMEOUT = 5 * 1000

    /**
     * Launches the Async Profiler agent in background task.
     *
     * @return Promise with an AsyncProfilerProcess instance which will be resolved once the agent is attached
     */
    fun attach(
      targetProcess: AttachableTargetProcess,
      profilerConfiguration: ProfilerConfigurationState,
      agentConfiguration: AgentConfiguration,
      timeoutInMilliseconds: Int,
      project: Project
    ): Promise<AsyncProfilerProcess<AttachableTargetProcess>> {

      // The promise is returned before the queued task runs. The task settles it exactly once,
      // with a result or an error.
      val result = AsyncPromise<AsyncProfilerProcess<AttachableTargetProcess>>()
      object : Task.Backgroundable(
        project, profilerMessage("attach.task.title"), true, PerformInBackgroundOption.DEAF
      ) {
        override fun run(indicator: ProgressIndicator) {
          indicator.text = profilerMessage("attach.task.text", targetProcess.fullName)
          // With attach = true, the arguments also carry the dump file and the agent log file.
          val attachOptions = agentConfiguration.options.agentArgs(
            attach = true,
            agentConfiguration.resultSnapshot.dumpFile,
            agentConfiguration.logFile
          )
          val agentPath = agentConfiguration.agentPath
          staticLogger.info("attach profiler to running process: agent:$agentPath, options:$attachOptions")
          val communicator = AttachedToAlreadyRunningProcessCommunicator(targetProcess)
          // The process object is built before attaching so that the troubleshooter can use it and
          // its start time if the attach fails.
          val process = AsyncProfilerProcess(
            project, communicator, profilerConfiguration, agentConfiguration, System.currentTimeMillis())

          val attachResult = doAttachAgent(
            targetProcess.pid, agentPath, attachOptions, timeoutInMilliseconds, indicator = indicator
          )
          try {
            // Only a ProfilerErrorWithContext from the analysis throws here. Any other state falls
            // through to tryCreateException, which may still turn the result into an exception.
            if (attachResult is AttachFailed) {
              val state = process.troubleshooter.analyzeAndReport(
                JavaProfilerErrorContext(
                  process,
                  agentConfiguration.resultSnapshot.dumpFile,
                  indicator,
                  process.communicator,
                  attachOptions,
                  System.currentTimeMillis() - process.startTimeMs,
                  attachResult.message,
                  attachMode = true
                ))
              if (state is ProfilerErrorWithContext) {
                throw AttachFailedException(state.reason)
              }
            }
            attachResult.tryCreateException(targetProcess)?.also { throw it }
            result.setResult(process)
          }
          catch (e: Throwable) {
            // Any throwable becomes the promise's error, including one raised by the
            // troubleshooter.
            result.setError(e)
          }
        }
      }.queue()

      return result
    }

    internal fun doAttachAgent(targetPid: Int, agentPath: String, agentOptions: String,
                               timeout: Int, indicator: ProgressIndicator? = null): AttachResult {
      // On Windows the VM attach API is used. Two agent responses count as success; any other
      // makes the block throw, and safeVMAttach returns that error.
      if (SystemInfo.isWindows) {
        val error = safeVMAttach(targetPid) { vm ->
          val OLD_JVM_RESPONSE = "0"
          val NEW_JVM_RESPONSE = "return code: 0"
          loadAgentWithoutCheck(vm, agentPath, agentOptions).let {
            if (it != OLD_JVM_RESPONSE && it != NEW_JVM_RESPONSE) {
              error("Can't attach agent: '$it'")
            }
          }
        }
        // When there is a cause, its message is appended on a new line. A missing message becomes
        // "No message", and no error at all becomes Success.
        return error?.let {
          val cause = it.cause
          val message = if (cause != null) "${it.message}\n${cause.message}" else it.message
          AttachFailed(message ?: "No message")
        } ?: Success
      }
      else {
        // On other systems, native jattach does the work and receives the timeout and indicator as
        // given.
        return attachAgentUsingNativeJattach(targetPid, agentPath, agentOptions, timeout, indicator)
      }
    }
  }
}
