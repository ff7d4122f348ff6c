/*
 * Handles hiding a snapshot from recent history: it logs the interaction, drops the descriptor's
 * file from the project's profile history, then asks the owning tree to refresh.
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.profiler.api.ProfileHistoryConfiguration
import com.intellij.profiler.api.ProfilerDumpDescriptor
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector

internal class RemoveSnapshotFromHistory(private val owner: WelcomeScreenPanel.MySnapshotTree): (WelcomeScreenPanel.MySnapshotTree.SnapshotAction, ProfilerDumpDescriptor?) -> Unit {
  override fun invoke(action: WelcomeScreenPanel.MySnapshotTree.SnapshotAction, descriptor: ProfilerDumpDescriptor?) {
    ProfilerUsageTriggerCollector.logWelcomePanelInteraction(owner.project, ProfilerUsageTriggerCollector.WelcomePanelActionFusDescriptor.HIDE_RECENT_CONTEXT)
    // Skipped when the descriptor or its file is null.
    descriptor?.file?.let {
      ProfileHistoryConfiguration.getInstance(owner.project).remove(it)
    }
    // Runs even when nothing was removed.
    owner.onUpdate()
  }
}
