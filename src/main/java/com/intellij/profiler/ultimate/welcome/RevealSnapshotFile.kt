/*
 * Reveals a recent snapshot's file on disk after logging the reveal interaction against the owning
 * tree's project; the action argument is not read.
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.profiler.RevealSnapshotAction
import com.intellij.profiler.api.ProfilerDumpDescriptor
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector

internal class RevealSnapshotFile(private val owner: WelcomeScreenPanel.MySnapshotTree): (WelcomeScreenPanel.MySnapshotTree.SnapshotAction, ProfilerDumpDescriptor?) -> Unit {
  override fun invoke(action: WelcomeScreenPanel.MySnapshotTree.SnapshotAction, descriptor: ProfilerDumpDescriptor?) {
    ProfilerUsageTriggerCollector.logWelcomePanelInteraction(owner.project, ProfilerUsageTriggerCollector.WelcomePanelActionFusDescriptor.REVEAL_RECENT)
    // Nothing is revealed when the descriptor or its file is null, though the log entry is still
    // written.
    descriptor?.file?.let {
      RevealSnapshotAction.openFile(it)
    }
  }
}
