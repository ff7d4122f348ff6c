@file:JvmName("RunCaptureMemorySnapshotKt")

package com.intellij.profiler.ultimate.welcome.actions

import com.intellij.execution.process.BaseProcessHandler
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.LangDataKeys

fun getProcessPid(e: AnActionEvent?): Int {
  return e?.getData(LangDataKeys.RUN_CONTENT_DESCRIPTOR)?.let { descriptor ->
    val process = descriptor.processHandler
    if (process is BaseProcessHandler<*>) {
      val osProcess = process.process
      if (osProcess != null) {
        return osProcess.pid().toInt()
      }
    }
    -1
  } ?: -1
}
