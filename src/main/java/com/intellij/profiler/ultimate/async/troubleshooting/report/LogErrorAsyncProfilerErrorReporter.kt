/*
 * Writes async profiler failure and recovery reports to the IDE log through a lazily supplied
 * Logger. Both report paths share prepareLogLines, which builds one headline plus detail strings.
 * Errors pass the details as extra arguments to Logger.error, while recoveries fold everything
 * into a single info message.
 */
package com.intellij.profiler.ultimate.async.troubleshooting.report

import com.intellij.openapi.diagnostic.Logger
import com.intellij.profiler.ultimate.DumpState
import com.intellij.profiler.ultimate.JavaProfilerErrorContext
import com.intellij.profiler.ultimate.async.troubleshooting.AsyncProfilerErrorReason

/**
 * A simple implementation to write logs to the log file.
 *
 * @param loggerProvider lazy logger initializer
 * @param logProcessor a function applied to the log and the additional output before they are written
 */
class LogErrorAsyncProfilerErrorReporter(private val loggerProvider: () -> Logger,
                                         private val logProcessor: (String) -> String = defaultLogProcessor) : AsyncProfilerErrorReporter() {
  override fun reportError(info: JavaProfilerErrorContext, log: String, reasons: List<AsyncProfilerErrorReason>) {
    val (mainLine, details) = prepareLogLines(info, log, reasons)
    // The provider is called on every report, so a Logger is only obtained when something is
    // actually written.
    loggerProvider().error(mainLine, *details)
  }

  override fun reportRecover(info: JavaProfilerErrorContext, log: String, reasons: List<AsyncProfilerErrorReason>) {
    val (mainLine, details) = prepareLogLines(info, log, reasons)
    val message = buildString {
      append("Successfully recovered from error. Original message:\n")
      append(mainLine).append('\n')
      for (detail in details) {
        append(detail).append('\n')
      }
    }
    loggerProvider().info(message)
  }

  private fun prepareLogLines(
    info: JavaProfilerErrorContext,
    log: String,
    reasons: List<AsyncProfilerErrorReason>,
  ): Pair<String, Array<String>> {
    // In attach mode the dump state is ignored; in run mode a NON_EMPTY dump throws
    // AssertionError, so run-mode callers may only report an empty or missing dump.
    val mainLine = if (info.attachMode) {
      "attach failed"
    }
    else {
      val stateAsString = when (info.dumpState) {
        DumpState.NON_EMPTY -> throw AssertionError("Shouldn't reach here")
        DumpState.EMPTY -> "is empty"
        DumpState.NOT_EXIST -> "doesn't exist"
      }
      "dump file '${info.dump}' $stateAsString"
    }
    val details = buildList {
      add("profiler options: ${info.agentOptions}")
      add("communicator: ${info.communicator}")
      // Reasons with short names A and B give "possible reasons: A, B"; an empty list gives
      // "possible reasons: " with nothing after it.
      add("possible reasons: ${reasons.joinToString { it.shortName } }")
      // A blank log is skipped together with its "log:" header, and the same applies to the
      // additional output below.
      if (log.isNotBlank()) {
        add("log:")
        add(logProcessor(log))
      }
      if (info.additionalOutput.isNotBlank()) {
        add("additional output:")
        add(logProcessor(info.additionalOutput))
      }
    }
    return mainLine to details.toTypedArray()
  }

  companion object {
    /**
     * The identity function, so by default text is logged unchanged.
     */
    private val defaultLogProcessor: (String) -> String = { it }
  }
}
