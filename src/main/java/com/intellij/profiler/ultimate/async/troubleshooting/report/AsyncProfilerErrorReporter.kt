package com.intellij.profiler.ultimate.async.troubleshooting.report

import com.intellij.profiler.ultimate.JavaProfilerErrorContext
import com.intellij.profiler.ultimate.async.troubleshooting.AsyncProfilerErrorReason

/** Reports a failed (or recovered) async-profiler session somewhere: the log, statistics. */
abstract class AsyncProfilerErrorReporter {
  abstract fun reportError(info: JavaProfilerErrorContext, log: String, reasons: List<AsyncProfilerErrorReason>)
  abstract fun reportRecover(info: JavaProfilerErrorContext, log: String, reasons: List<AsyncProfilerErrorReason>)
}
