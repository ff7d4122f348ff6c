/*
 * Handles a process-tree action by logging the live-charts interaction and resolving the action's
 * process for the event. It then adds a focusable CPU and memory tab for that process to the
 * profiler tool window. If no process resolves, only the log entry is made.
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.profiler.ProfilerToolWindowManager
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector

internal class OpenCpuAndMemoryTab(private val panel: WelcomeScreenPanel) :
  (WelcomeScreenPanel.MyProcessesTree.ProcessAction, AnActionEvent) -> Unit {
  override fun invoke(action: WelcomeScreenPanel.MyProcessesTree.ProcessAction, e: AnActionEvent) {
    ProfilerUsageTriggerCollector.logWelcomePanelInteraction(
      panel.project,
      ProfilerUsageTriggerCollector.WelcomePanelActionFusDescriptor.CPU_MEMORY_LIVE_CHARTS
    )
    action.getProcess(e)?.let { process ->
      CpuAndMemoryTab(process, process.shortName).also { tab ->
        tab.isFocusable = true
        // Tab title is the pid, a space, then the short name: pid 1234 with name app gives "1234
        // app".
        val tabName = buildString {
          append(process.pid)
          append(' ')
          append(process.shortName)
        }
        // The !! throws NullPointerException when the event carries no project.
        ProfilerToolWindowManager.getInstance(e.project!!).addTab(tab, tabName)
      }
    }
  }
}
