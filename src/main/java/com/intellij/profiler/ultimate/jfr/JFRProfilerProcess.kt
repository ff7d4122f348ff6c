/*
 * Runs a Java Flight Recorder session inside a running JVM by sending jcmd diagnostic commands
 * over a VM attach. `attach` checks that the target supports the JFR commands and has no
 * commercial-feature lock. It then starts the recording and completes a promise with a new process
 * object. `doStop` later stops the recording of the same name on a pooled thread, disposes the
 * communicator, switches to ReadingData and reads the dump. `readPreparedDump` first reports an
 * error file written beside the dump, when the target was started from an external system.
 */
package com.intellij.profiler.ultimate.jfr

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.PerformInBackgroundOption
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.text.StringUtil
import com.intellij.profiler.MisConfiguredException
import com.intellij.profiler.ProfilerToolWindowManager
import com.intellij.profiler.explain
import com.intellij.profiler.api.AttachFailedException
import com.intellij.profiler.api.AttachableTargetProcess
import com.intellij.profiler.api.ProfilerError
import com.intellij.profiler.api.ProfilerState
import com.intellij.profiler.api.ProfilerTargetProcess
import com.intellij.profiler.api.ReadingData
import com.intellij.profiler.api.configurations.ProfilerConfigurationState
import com.intellij.profiler.commonProfilerMessage
import com.intellij.profiler.ultimate.AttachedToAlreadyRunningProcessCommunicator
import com.intellij.profiler.ultimate.JavaProfilerProcess
import com.intellij.profiler.ultimate.ProfilerProcessCommunicator
import com.intellij.profiler.ultimate.async.StartedFromExternalSystemProcess
import com.intellij.profiler.ultimate.execJCmd
import com.intellij.profiler.ultimate.jfr.configuration.JFRConfigurationState
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.safeVMAttach
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import java.io.File

class JFRProfilerProcess<TargetProcess : ProfilerTargetProcess>(
  project: Project,
  communicator: ProfilerProcessCommunicator<TargetProcess>,
  override val profilerConfiguration: ProfilerConfigurationState,
  private val recordingConfiguration: RecordingConfiguration,
  override val attachedTimestamp: Long)
  : JavaProfilerProcess<TargetProcess>(project, communicator, recordingConfiguration) {
  /**
   * Reuses the companion logger, so instance and `attach` messages go to one category.
   */
  override val LOG = logger

  override val helpId = "procedures.profiler"

  /**
   * Returns true at once, before anything is stopped; the outcome reaches listeners only through
   * the asynchronous state changes below.
   */
  override fun doStop(targetProcessId: Int): Boolean {
    ApplicationManager.getApplication().executeOnPooledThread {
      runUnderDumpReadIndicator { indicator ->
        safeVMAttach(targetProcessId) { vm ->
          indicator.checkCanceled()
          Disposer.dispose(communicator)
          changeStateAndNotifyAsync(ReadingData)

          val dumpFile = recordingConfiguration.resultSnapshot.dumpFile
          // The recording is addressed by its configured name in quotes, so a name with spaces
          // stays one value of the `name` option.
          val commandName = "name=\"${recordingConfiguration.name}\""

          val stopCommand = listOf(CMD_STOP, commandName)
          LOG.info("stop profiler command: $stopCommand")
          val stopCommandOutput = execJCmd(vm, stopCommand)
          indicator.checkCanceled()
          when {
            // Success is judged only by this substring in the jcmd output; any other reply throws
            // through `error`, which lands in the failure branch below.
            stopCommandOutput.contains(STOPPED_MESSAGE) -> {
              logger.info("doStop, targetPid: $targetProcessId, dumpFile: ${dumpFile.absolutePath}")
              val readResult = readPreparedDumpAndReportStatistics(dumpFile, indicator)
              changeStateAndNotifyAsync(readResult)
            }
            else -> {
              error(profilerMessage("jfr.unexpected.response", CMD_STOP, stopCommandOutput))
            }
          }
        }?.let {
          // A non-null value from `safeVMAttach` is treated as the failure; it is logged and
          // replaced by a generic stop error for the user.
          logger.error(it)
          changeStateAndNotifyAsync(ProfilerError(profilerMessage("jfr.cant.stop.profiler")))
        }
      }
    }
    return true
  }

  /**
   * For an externally started process, a non-empty error file beside the finished dump wins over
   * the dump itself; a missing, empty or unreadable file falls through to normal reading.
   */
  override fun readPreparedDump(dump: File, indicator: ProgressIndicator): ProfilerState {
    if(targetProcess is StartedFromExternalSystemProcess) {
      // The path is derived from the dump path, e.g. `/tmp/a.jfr` gives `/tmp/a.jfr.gradle_error`.
      val errorFileContent = File(errorMessageFileFromDumpFile(dumpFileWhenTargetProcessFinished.absolutePath)).takeIf {
        it.exists() && it.length() > 0
      }?.let { errorFile ->
        try {
          errorFile.readText().takeIf { it.isNotEmpty() }?.let {
            ProfilerError(it)
          }
        }
        catch (e: Exception) {
          null
        }
        finally {
          // The file is deleted whether or not reading worked, so the same error is not reported
          // twice.
          errorFile.delete()
        }
      }
      if(errorFileContent != null) {
        return errorFileContent
      }
    }
    return super.readPreparedDump(dump, indicator)
  }

  companion object {
    private const val CMD_HELP = "help"
    private const val CMD_START = "JFR.start"
    private const val CMD_STOP = "JFR.stop"
    private const val CMD_CHECK = "JFR.check"
    private const val CMD_CONFIGURE = "JFR.configure"
    private const val UNLOCK_COMMERCIAL_MESSAGE = "Use VM.unlock_commercial_features to enable."
    private const val STARTED_MESSAGE = "Started recording"
    private const val STOPPED_MESSAGE = "Stopped recording"

    private const val JFR_LICENSE_URL = "http://www.oracle.com/technetwork/java/javase/terms/products/index.html"

    /**
     * Returns the promise at once; the queued background task later completes it with either the
     * new process or an error.
     */
    fun attach(targetProcess: AttachableTargetProcess,
               recordingConfiguration: RecordingConfiguration,
               settings: JFRConfigurationState,
               project: Project): Promise<JFRProfilerProcess<AttachableTargetProcess>> {
      val result = AsyncPromise<JFRProfilerProcess<AttachableTargetProcess>>()

      object : Task.Backgroundable(project, commonProfilerMessage("attach.task.title"), true, PerformInBackgroundOption.DEAF) {

        override fun run(indicator: ProgressIndicator) {
          indicator.text = commonProfilerMessage("attach.task.text", targetProcess.fullName)
          safeVMAttach(targetProcess.pid) { vm ->
            // will check if JFR is supported
            val cmdOutput = StringUtil.splitByLines(execJCmd(vm, arrayOf(CMD_HELP)))
            val supportedCommands = cmdOutput.toList()

            if (!supportedCommands.containsAll(listOf(CMD_CHECK, CMD_START, CMD_STOP))) {
              result.setError(AttachFailedException(profilerMessage("jfr.cant.attach.unsupported")))
              return@safeVMAttach
            }
            val checkCommandOutput = execJCmd(vm, arrayOf(CMD_CHECK))
            // This text in the JFR.check reply means the VM needs commercial features unlocked;
            // the resulting error's fix action opens the license page.
            if (checkCommandOutput.contains(UNLOCK_COMMERCIAL_MESSAGE)) {
              val misconfiguredException = object : MisConfiguredException(
                project,
                profilerMessage("jfr.commercial.message", targetProcess.pid.toString()),
                profilerMessage("jfr.commercial.url.text")) {
                override fun fixAction(project: Project) {
                  BrowserUtil.browse(JFR_LICENSE_URL)
                }
              }
              result.setError(misconfiguredException)
              return@safeVMAttach
            }
            var configurationWarning: String? = null
            // Flight recorder options are not applied here; when set, they only produce a warning
            // that is shown after a successful start.
            if (!settings.flightRecorderOptions.isNullOrEmpty()) {
              configurationWarning = buildWarningMessage()
            }
            val startCommand = listOf(CMD_START) + recordingConfiguration.startCommand(settings.startSetting)
            logger.info("attach profiler  command: $startCommand")
            // The whole start command is joined into one string and passed as a single jcmd
            // argument.
            val startCommandOutput = execJCmd(vm, arrayOf(startCommand.joinToString(" ")))
            when {
              // As with stopping, only this substring marks success; the attach timestamp is taken
              // at this moment.
              startCommandOutput.contains(STARTED_MESSAGE) -> {
                val communicator = AttachedToAlreadyRunningProcessCommunicator(targetProcess)
                result.setResult(JFRProfilerProcess(project, communicator, settings, recordingConfiguration, System.currentTimeMillis()))
                if (!configurationWarning.isNullOrEmpty()) {
                  ProfilerToolWindowManager.getInstance(project).showWarningBalloon(configurationWarning)
                }
              }
              else              -> {
                // The thrown error leaves the lambda and comes back through the `let` below,
                // wrapped as an AttachFailedException.
                error(profilerMessage("jfr.unexpected.response", CMD_START, startCommandOutput))
              }
            }
          }?.let {
            logger.error(it)
            result.setError(AttachFailedException(it.explain(profilerMessage("jfr.profile.cant.attach"))))
          }
        }
      }.queue()
      return result
    }

    internal val logger = Logger.getInstance(JFRProfilerProcess::class.java)

    /**
     * The two messages are joined with an HTML line break for display in the warning balloon.
     */
    private fun buildWarningMessage() = buildString {
      append(profilerMessage("jfr.cant.configure.options"))
      append("<br>")
      append(profilerMessage("jfr.stacks.can.be.truncated"))
    }

    /**
     * Shared naming rule for the error file: the dump path with `.gradle_error` appended.
     */
    fun errorMessageFileFromDumpFile(dumpFile: String) = "$dumpFile.gradle_error"
  }
}
