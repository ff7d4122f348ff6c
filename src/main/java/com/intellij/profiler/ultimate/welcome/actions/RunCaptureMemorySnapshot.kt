/*
 * Memory snapshot action for run tabs: it takes the pid and display name from the event's run
 * content descriptor, shows itself only when a pid is found, and imports the finished dump into
 * the profiler.
 */
package com.intellij.profiler.ultimate.welcome.actions

import com.intellij.execution.process.BaseProcessHandler
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.project.Project
import com.intellij.profiler.actions.ImportProfilerResultAction
import java.io.File

class RunCaptureMemorySnapshot : CaptureMemorySnapshot() {
  init {
    // Clears the icon that CaptureMemorySnapshot sets, so this action shows no icon.
    templatePresentation.icon = null
  }

  override fun getProcessId(e: AnActionEvent): Int = getProcessPid(e)

  override fun afterDumpCreated(project: Project, file: File) {
    ImportProfilerResultAction.importProfilerDump(project, file)
  }

  override fun update(e: AnActionEvent) {
    // The action is hidden and disabled whenever getProcessPid returns -1.
    e.presentation.isEnabledAndVisible = getProcessId(e) >= 0
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun getApplicationName(e: AnActionEvent): String {
    val descriptor = e.getData(LangDataKeys.RUN_CONTENT_DESCRIPTOR)
    return descriptor?.displayName ?: "unknown"
  }
}

/**
 * Returns the OS pid of the process behind the run content descriptor. It returns -1 when there is
 * no event or descriptor, when the handler is not a BaseProcessHandler, or when it has no process.
 */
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
