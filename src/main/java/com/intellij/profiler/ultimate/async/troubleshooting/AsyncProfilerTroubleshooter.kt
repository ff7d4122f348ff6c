/*
 * Turns a failed profiling run into either a user-facing error or a recovery, based on the async
 * profiler's log file and the dump state in the error context. analyzeAndReport loads the log,
 * picks an empty-log or non-empty-log analysis, and gets back an AnalysisResult. An Error result
 * is sent to every registered reporter and turned into an HTML message. A Recovery result is sent
 * to the reporters' recover path instead. When the dump is empty but the log is not, the analysis
 * blocks while a background task retries the dump.
 */
package com.intellij.profiler.ultimate.async.troubleshooting

import com.intellij.notification.NotificationAction
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.profiler.api.ProfilerErrorWithContext
import com.intellij.profiler.api.ProfilerState
import com.intellij.profiler.api.RecoveredFromProfilerError
import com.intellij.profiler.ultimate.AttachedToAlreadyRunningProcessCommunicator
import com.intellij.profiler.ultimate.DumpState
import com.intellij.profiler.ultimate.JavaProfilerErrorContext
import com.intellij.profiler.ultimate.JavaProfilerTroubleshooter
import com.intellij.profiler.ultimate.NewProcessStartedFromGradleCommunicator
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.async.AsyncProfilerProcess
import com.intellij.profiler.ultimate.async.troubleshooting.report.AsyncProfilerErrorReporter
import com.intellij.util.concurrency.AppExecutorUtil
import org.jetbrains.concurrency.AsyncPromise
import java.io.File
import java.util.concurrent.TimeUnit

class AsyncProfilerTroubleshooter(private val logProvider: () -> File) : JavaProfilerTroubleshooter {
  /**
   * Reporters must be added before analyzeAndReport runs to see its result; each one is called in
   * the order it was added.
   */
  private val myErrorReporters = mutableListOf<AsyncProfilerErrorReporter>()

  fun addErrorReporter(errorReporter: AsyncProfilerErrorReporter) {
    myErrorReporters.add(errorReporter)
  }

  override fun analyzeAndReport(errorContext: JavaProfilerErrorContext): ProfilerState {
    // The provider is called again on every analysis, so each run reads the file it returns at
    // that moment.
    val log = FileUtil.loadFile(logProvider())
    val analysisResult = if (log.isBlank()) analyzeLogIsEmpty(errorContext) else analyzeLogIsNotEmpty(errorContext, log)
    if (analysisResult is AnalysisResult.Error) {
      val mainMessage = analysisResult.userMessage
      val reasons = analysisResult.reasonsList
      val actions = analysisResult.actions
      // Reporters get the raw log and the reasons before the message is built; the notification
      // returned below carries only the formatted text and the actions.
      myErrorReporters.forEach { errorReporter -> errorReporter.reportError(errorContext, log, reasons) }
      val message = prepareMessage(mainMessage, reasons)
      return ProfilerErrorWithContext(message, actions)
    }
    else {
      myErrorReporters.forEach { errorReporter -> errorReporter.reportRecover(errorContext, log, analysisResult.reasons) }
      return RecoveredFromProfilerError
    }
  }

  private fun analyzeLogIsEmpty(errorContext: JavaProfilerErrorContext): AnalysisResult {
    return when (errorContext.dumpState) {
      DumpState.NOT_EXIST -> analyzeDumpNotExistLogIsEmpty(errorContext)
      DumpState.EMPTY -> analyzeDumpIsEmptyLogIsEmpty()
      // A blank log together with a non-empty dump is treated as impossible, so callers must not
      // reach this analysis in that state.
      DumpState.NON_EMPTY -> throw AssertionError("Should not reach here")
    }
  }

  private fun analyzeDumpNotExistLogIsEmpty(errorContext: JavaProfilerErrorContext): AnalysisResult {
    val reasons = mutableListOf<AsyncProfilerErrorReason>()
    // The bound is inclusive: a session of 800 ms or exactly 1000 ms adds ShortSession, and 1001
    // ms does not.
    if (errorContext.durationMs <= SHORT_PROFILING_TIME_THRESHOLD_MS) {
      reasons.add(AsyncProfilerErrorReason.ShortSession(errorContext.durationMs))
    }
    // This check is separate from the duration check, so a short Gradle-launched session reports
    // both reasons.
    if (errorContext.communicator is NewProcessStartedFromGradleCommunicator) {
      reasons.add(AsyncProfilerErrorReason.Gradle)
    }
    return AnalysisResult.Error(profilerNotStartedMessage(errorContext), reasons)
  }

  private fun analyzeDumpIsEmptyLogIsEmpty(): AnalysisResult {
    return AnalysisResult.Error(profilerMessage("async.profiler.troubleshoot.dump.is.empty"), emptyList())
  }


  private fun analyzeLogIsNotEmpty(errorContext: JavaProfilerErrorContext, log: String): AnalysisResult {
    // An empty dump takes priority over the log's contents, even if the log holds error lines.
    if (errorContext.dumpState == DumpState.EMPTY) {
      return analyzeDumpIsEmptyLogIsNotEmpty(errorContext)
    }
    // The split uses the platform separator, so only lines ended that way become separate entries.
    val lines = log.split(System.lineSeparator())
    val errorLines = lines.filter { it.startsWith(ERROR_PREFIX) }

    val reasons = mutableListOf<AsyncProfilerErrorReason>()

    // Lines are scanned in log order and the first line matching any suffix decides the result.
    // Non-matching error lines add nothing, so falling through yields an error with no reasons.
    for (errorLine in errorLines) {
      if (errorLine.endsWith(DUPLICATE_ARGUMENT_SUFFIX)) {
        reasons.add(AsyncProfilerErrorReason.DuplicateArguments)
        return AnalysisResult.Error(dumpMissingMessage(errorContext), reasons)
      }
      else if (errorLine.endsWith(FAILED_INITIALIZE_JFR_SYNC_CLASS)) {
        reasons.add(AsyncProfilerErrorReason.IncompatibleJdk)
        reasons.add(AsyncProfilerErrorReason.JfrSyncInitializationInterrupted)
        return AnalysisResult.Error(profilerMessage("async.profiler.troubleshoot.failed.to.run.jfrsync"), reasons)
      }
      else if (errorLine.endsWith(FAILED_DEFINE_JFR_SYNC_CLASS)) {
        reasons.add(AsyncProfilerErrorReason.IncompatibleJdk)
        return AnalysisResult.Error(profilerMessage("async.profiler.troubleshoot.failed.to.run.jfrsync"), reasons)
      }
      else if (errorLine.endsWith(FAILED_START_JFR_SYNC)) {
        reasons.add(AsyncProfilerErrorReason.JfrSyncStartFailure)
        return AnalysisResult.Error(profilerMessage("async.profiler.troubleshoot.jfrsync.start.failure"), reasons)
      }
    }

    return AnalysisResult.Error(dumpMissingMessage(errorContext), reasons)
  }

  private fun analyzeDumpIsEmptyLogIsNotEmpty(errorContext: JavaProfilerErrorContext): AnalysisResult {
    val reasons = listOf(AsyncProfilerErrorReason.StoppedBeforeFlushing)
    // When the process is not an AsyncProfilerProcess, no retry is possible and the error is
    // reported at once.
    val asyncProfilerProcess = errorContext.profilerProcess as? AsyncProfilerProcess ?: return AnalysisResult.Error(
      profilerMessage("async.profiler.troubleshoot.dump.is.empty"), reasons)

    val attempts = 5
    val waitBetweenAttemptsMs = 1000L

    // The message quotes the total wait, 1000 ms × 5 attempts = 5000 ms, and attributes the
    // failure to ForcefulKill.
    val defaultResult = AnalysisResult.Error(profilerMessage("async.profiler.troubleshoot.dump.is.empty.0",
                                                             profilerMessage("async.profiler.troubleshoot.no.data.in.0.ms",
                                                                             waitBetweenAttemptsMs * attempts)),
                                             listOf(AsyncProfilerErrorReason.ForcefulKill))

    val promise = AsyncPromise<Boolean>()
    AppExecutorUtil.getAppExecutorService()
      .execute(ReopenDumpTask(promise, asyncProfilerProcess, attempts, waitBetweenAttemptsMs, errorContext))

    // The calling thread blocks for up to 10 seconds, which is longer than the 5000 ms spread
    // across the attempts. A true completion becomes Recovery with StoppedBeforeFlushing; false,
    // or a null from blockingGet, falls back to the default error.
    return promise
             .then {
               if (it) AnalysisResult.Recovery(reasons)
               else defaultResult
             }
             .blockingGet(10, TimeUnit.SECONDS)
           ?: defaultResult
  }

  private fun dumpMissingMessage(errorContext: JavaProfilerErrorContext): String {
    // Attach mode overrides the dump-specific wording with the attach-failure message.
    return if (isInAttachMode(errorContext)) profilerMessage("async.profiler.troubleshoot.failed.to.attach")
    else profilerMessage("async.profiler.troubleshoot.dump.is.missing")
  }

  private fun profilerNotStartedMessage(errorContext: JavaProfilerErrorContext): String {
    return if (isInAttachMode(errorContext)) profilerMessage("async.profiler.troubleshoot.failed.to.attach")
    else profilerMessage("async.profiler.troubleshoot.profiler.not.started")
  }

  private fun prepareMessage(mainStatement: String, reasons: List<AsyncProfilerErrorReason>): String {
    // Example: no reasons gives the bare statement; one reason appends it after a line break; two
    // reasons wrap the statement in the "reasons" template above a bulleted list of both messages.
    return when (reasons.size) {
      0 -> mainStatement
      1 -> {
        HtmlBuilder()
          .append(mainStatement)
          .append(HtmlChunk.br())
          .append(reasons.first().message())
          .toString()
      }
      else -> {
        HtmlBuilder()
          .append(profilerMessage("async.profiler.troubleshoot.reasons", mainStatement))
          .append(HtmlChunk.br())
          .append(HtmlChunk.ul().children(reasons.map { HtmlChunk.text(it.message()).wrapWith("li") }))
          .toString()
      }
    }
  }

  /**
   * The base reasons field lets analyzeAndReport pass reasons to reportRecover without checking
   * the subtype.
   */
  private sealed class AnalysisResult(val reasons: List<AsyncProfilerErrorReason>) {
    /**
     * Actions default to empty; no analysis here supplies any.
     */
    data class Error(
      val userMessage: String,
      val reasonsList: List<AsyncProfilerErrorReason>,
      val actions: Array<NotificationAction> = emptyArray()
    ) : AnalysisResult(reasonsList)

    class Recovery(reasons: List<AsyncProfilerErrorReason>) : AnalysisResult(reasons)
  }

  companion object {
    private const val SHORT_PROFILING_TIME_THRESHOLD_MS = 1000

    private const val ERROR_PREFIX = "[ERROR] "

    private const val DUPLICATE_ARGUMENT_SUFFIX = " argument"
    private const val FAILED_DEFINE_JFR_SYNC_CLASS = "Failed to define JfrSync class"
    private const val FAILED_INITIALIZE_JFR_SYNC_CLASS = "Failed to initialize JfrSync class"
    private const val FAILED_START_JFR_SYNC = "Could not start master JFR recording"

    /**
     * Both dumpMissingMessage and profilerNotStartedMessage use this to switch to the
     * attach-failure text.
     */
    private fun isInAttachMode(errorContext: JavaProfilerErrorContext): Boolean {
      return errorContext.communicator is AttachedToAlreadyRunningProcessCommunicator
    }
  }
}
