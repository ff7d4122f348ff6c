/*
 * Toggle backed by the shared highlightIdeProcesses process option in the common profiler UI
 * settings. Each change is logged with its new state before being stored. No process list refresh
 * is started here.
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareToggleAction
import com.intellij.profiler.CommonProfilerUISettings
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector

internal class HighlightIdeProcessesAction(private val panel: WelcomeScreenPanel, text: String) :
  DumbAwareToggleAction(text) {
  override fun isSelected(e: AnActionEvent) = CommonProfilerUISettings.getInstance().state.processOptions.highlightIdeProcesses
  override fun setSelected(e: AnActionEvent, state: Boolean) {
    ProfilerUsageTriggerCollector.logWelcomePanelInteraction(panel.project, ProfilerUsageTriggerCollector.WelcomePanelActionFusDescriptor.HIGHLIGHT_IDE_PROCESSES, state)
    CommonProfilerUISettings.getInstance().state.processOptions.highlightIdeProcesses = state
  }

  /**
   * isSelected only reads a settings flag, so update runs on a background thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT
}
