// Stand-in for the IntelliJ Platform: ProgressIndicator (cancellable; checkCanceled throws ProcessCanceledException)
package com.intellij.openapi.progress

import com.intellij.openapi.diagnostic.ControlFlowException

open class ProcessCanceledException(cause: Throwable? = null) : RuntimeException(cause), ControlFlowException

interface ProgressIndicator {
  var text: String?
  var text2: String?
  var fraction: Double
  var isIndeterminate: Boolean
  val isRunning: Boolean
  val isCanceled: Boolean
  fun start()
  fun stop()
  fun cancel()
  fun checkCanceled() {
    if (isCanceled) throw ProcessCanceledException()
  }
}

open class EmptyProgressIndicator : com.intellij.openapi.progress.util.ProgressIndicatorBase()

/** Throws [ProcessCanceledException] when the current thread's indicator is canceled. */
fun checkCanceled() = ProgressManager.checkCanceled()
