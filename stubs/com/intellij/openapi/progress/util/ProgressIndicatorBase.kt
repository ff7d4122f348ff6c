// Stand-in for the IntelliJ Platform: ProgressIndicatorBase (a cancellable indicator that keeps text and fraction)
package com.intellij.openapi.progress.util

import com.intellij.openapi.progress.ProgressIndicator

open class ProgressIndicatorBase : ProgressIndicator {
  @Volatile override var text: String? = null
  @Volatile override var text2: String? = null
  @Volatile override var fraction: Double = 0.0
  @Volatile override var isIndeterminate: Boolean = true
  @Volatile override var isRunning: Boolean = false
    protected set
  @Volatile override var isCanceled: Boolean = false
    protected set

  override fun start() { isRunning = true; isCanceled = false }
  override fun stop() { isRunning = false }
  override fun cancel() { isCanceled = true; onCancel() }
  protected open fun onCancel() {}
}
