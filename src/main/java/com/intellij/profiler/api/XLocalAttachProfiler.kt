package com.intellij.profiler.api

import com.intellij.execution.process.ProcessInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.profiler.MisConfiguredException
import com.intellij.profiler.ProfilerManager
import com.intellij.profiler.ProfilerToolWindowManager
import com.intellij.profiler.ToolWindowActivationProperties
import com.intellij.profiler.commonProfilerMessage
import com.intellij.xdebugger.attach.XAttachProcessPresentationGroup
import org.jetbrains.concurrency.Promise

/** A profiler that can be attached to a local process ([targetProcess]). */
interface XLocalAttachProfiler {
  val profilerDisplayName: String
  val targetProcess: AttachableTargetProcess

  fun attachProfiler(project: Project): Promise<out ProfilerProcess<out AttachableTargetProcess>>

  /**
   * Attaches and, once attached, gives the profiler process to [onAttached] on the EDT (by default it is opened in
   * the Profiler tool window). A failure is told to the user.
   */
  fun attachProfilerSession(project: Project, onAttached: ((ProfilerProcess<*>) -> Unit)? = null) {
    attachProfiler(project)
      .onSuccess { process ->
        registerRunningProfilerProcess(process)
        ApplicationManager.getApplication().invokeLater {
          if (onAttached != null) onAttached(process)
          else ProfilerToolWindowManager.getInstance(project).addProfilerProcessTab(process, ToolWindowActivationProperties())
        }
      }
      .onError { error ->
        when (error) {
          is AttachCanceledException -> Unit
          is MisConfiguredException -> error.notifyUser()
          else -> ProfilerManager.showStickyError(
            commonProfilerMessage("profiler.attach.failed", profilerDisplayName, targetProcess.fullName, error.message ?: error.javaClass.simpleName),
            project)
        }
      }
  }
}

/** Offers the profilers that can attach to a local process. */
interface XLocalAttachProfilerProvider {
  val isEnabled: Boolean
  val presentationGroup: XAttachProcessPresentationGroup

  fun getAvailableProfilers(project: Project, process: ProcessInfo, contextHolder: UserDataHolder): List<XLocalAttachProfiler>
}
