/*
 * Turns a CPU-and-memory error into a message shown as the empty text of the chart panel, unless
 * the error is a connection failure to a process that has already terminated.
 */
package com.intellij.profiler.ultimate.widget

import com.intellij.profiler.profilerMessage

internal class ChartErrorMessage(
  private val widgetPanel: JavaProfilerWidgetPanel,
  private val cpuAndMemoryPanel: JavaProfilerWidgetPanel.MyCpuAndMemoryPanel,
) : ((CpuAndMemoryError, Throwable?) -> Unit) {

  override fun invoke(type: CpuAndMemoryError, exc: Throwable?) {
    if (type == CpuAndMemoryError.CANNOT_CONNECT_TO_CURRENT_VM &&
      widgetPanel.profilerProcess.targetProcessHandler.isProcessTerminated) {
      // no need to display it on terminated-connections
      return
    }

    // Lookup and connection failures share one message, and because this when is an expression it
    // must cover every enum value.
    val message = when (type) {
      CpuAndMemoryError.CANNOT_FIND_CURRENT_VM, CpuAndMemoryError.CANNOT_CONNECT_TO_CURRENT_VM -> profilerMessage("cpumemory.cannotFindVM")
      CpuAndMemoryError.UNKNOWN -> profilerMessage("cpumemory.unknownError")
    }
    // Clearing before appending means repeated errors leave only the latest message line rather
    // than a growing list.
    cpuAndMemoryPanel.removeAll()
    cpuAndMemoryPanel.emptyText.clear()
    cpuAndMemoryPanel.emptyText.appendLine(message)
  }
}
