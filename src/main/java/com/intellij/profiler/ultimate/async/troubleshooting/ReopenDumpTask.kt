package com.intellij.profiler.ultimate.async.troubleshooting

import com.intellij.profiler.ultimate.JavaProfilerErrorContext
import com.intellij.profiler.ultimate.async.AsyncProfilerProcess
import org.jetbrains.concurrency.AsyncPromise

/** Tries to read the dump again a few times (the agent may still be flushing it) and resolves [promise] with the outcome. */
internal class ReopenDumpTask(
  private val promise: AsyncPromise<Boolean>,
  private val process: AsyncProfilerProcess<*>,
  private val attempts: Int,
  private val waitBetweenAttemptsMs: Long,
  private val errorContext: JavaProfilerErrorContext,
) : Runnable {
  override fun run() {
    try {
      // The outcome of the reopen attempts becomes the promise's result.
      promise.setResult(process.tryReopenDump(attempts, waitBetweenAttemptsMs, errorContext.currentIndicator))
    }
    catch (e: Throwable) {
      // Any failure rejects the promise, so whoever waits on it is never left pending.
      promise.setError(e)
    }
  }
}
