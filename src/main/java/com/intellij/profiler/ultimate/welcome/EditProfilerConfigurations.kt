/*
 * Callback that first logs the edit-configurations interaction against the panel's project. It
 * then opens the settings dialog on the JVM profiler configurable for the event's project.
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.profiler.ultimate.settings.JVMProfilerConfigurable

internal class EditProfilerConfigurations(private val panel: WelcomeScreenPanel) : (AnActionEvent) -> Unit{
  override fun invoke(event: AnActionEvent) {
    ProfilerUsageTriggerCollector.logWelcomePanelInteraction(panel.project, ProfilerUsageTriggerCollector.WelcomePanelActionFusDescriptor.EDIT_CONFIGURATIONS)
    ShowSettingsUtil.getInstance().showSettingsDialog(event.project, JVMProfilerConfigurable::class.java)
  }
}
