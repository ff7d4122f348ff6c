/*
 * Error handler that discards every CPU and memory error and its cause.
 */
package com.intellij.profiler.ultimate.widget

object IgnoreChartErrors : ((CpuAndMemoryError, Throwable?) -> Unit) {
  override fun invoke(error: CpuAndMemoryError, cause: Throwable?) {
    // ignore it
  }
}
