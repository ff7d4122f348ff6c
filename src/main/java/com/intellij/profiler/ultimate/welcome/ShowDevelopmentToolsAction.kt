/*
 * Toggle whose selected state is the inverse of the stored filterDevelopmentTools option, so
 * selected means development tools are shown. Each change is logged, then stored inverted. After
 * that, any pending process list update is cancelled and a new one is scheduled, so the list
 * follows the new filter.
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareToggleAction
import com.intellij.profiler.CommonProfilerUISettings
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector

internal class ShowDevelopmentToolsAction(private val panel: WelcomeScreenPanel, text: String) : DumbAwareToggleAction(text) {
  override fun isSelected(e: AnActionEvent) = !CommonProfilerUISettings.getInstance().state.processOptions.filterDevelopmentTools
  override fun setSelected(e: AnActionEvent, state: Boolean) {
    ProfilerUsageTriggerCollector.logWelcomePanelInteraction(panel.project, ProfilerUsageTriggerCollector.WelcomePanelActionFusDescriptor.SHOW_DEV_TOOLS, state)
    // Stored inverted: turning the toggle on (true) saves filterDevelopmentTools = false.
    CommonProfilerUISettings.getInstance().state.processOptions.filterDevelopmentTools = !state
    panel.cancelProcessListUpdate()
    panel.scheduleProcessListUpdate()
  }

  override fun getActionUpdateThread() = ActionUpdateThread.BGT
}
