/*
 * Groups profiler actions in run tabs. The group is shown only when a registry flag is on and the
 * run uses a JVM patchable runner that is not a Maven configuration. It is enabled only while the
 * run's process is alive, and its updates run on a background thread.
 */
package com.intellij.profiler.ultimate.welcome.actions

import com.intellij.execution.impl.ExecutionManagerImpl
import com.intellij.execution.runners.JvmPatchableProgramRunner
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ExecutionDataKeys
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.util.registry.Registry

class RunTabProfilingActionsGroup : DefaultActionGroup() {
  override fun update(e: AnActionEvent) {
    // Off by default: the group stays hidden unless the "run.tab.profiler.actions" registry key is
    // enabled.
    var show = Registry.`is`("run.tab.profiler.actions", false)
    if (show) {
      val environment = e.getData(ExecutionDataKeys.EXECUTION_ENVIRONMENT)
      if (environment != null) {
        show = environment.runner is JvmPatchableProgramRunner
        // Maven run configurations are excluded by class name, even when their runner qualifies.
        if (environment.runProfile.javaClass.name.endsWith("MavenRunConfiguration")) {
          show = false
        }
      }
      else {
        show = false
      }
    }
    e.presentation.isVisible = show
    if (show) {
      // Once the run's process has stopped, the group stays visible but is disabled.
      e.presentation.isEnabled = ExecutionManagerImpl.isProcessRunning(e.getData(LangDataKeys.RUN_CONTENT_DESCRIPTOR))
    }
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun isDumbAware(): Boolean {
    return true
  }
}
