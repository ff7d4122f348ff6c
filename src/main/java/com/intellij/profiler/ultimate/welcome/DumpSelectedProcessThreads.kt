/*
 * Dumps the threads of the process chosen in the welcome panel's process tree, logging a
 * welcome-panel thread-dump interaction before the inherited action runs.
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.profiler.ultimate.JavaTargetProcess
import com.intellij.profiler.ultimate.welcome.actions.DumpThreads

class DumpSelectedProcessThreads(private val tree: WelcomeScreenPanel.MyProcessesTree, private val panel: WelcomeScreenPanel) : DumpThreads() {
  override fun getJavaProcess(e: AnActionEvent): JavaTargetProcess? = tree.getJavaProcess(e)

  override fun actionPerformed(e: AnActionEvent) {
    // Logged first, so the interaction is recorded even before the inherited dump action does its
    // work.
    ProfilerUsageTriggerCollector.logWelcomePanelInteraction(panel.project, ProfilerUsageTriggerCollector.WelcomePanelActionFusDescriptor.THREAD_DUMP)
    super.actionPerformed(e)
  }
}
