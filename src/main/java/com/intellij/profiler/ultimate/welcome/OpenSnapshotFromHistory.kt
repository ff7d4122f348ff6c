/*
 * Handles the open action on a snapshot in the recent-history tree. It always logs the interaction
 * against the tree's project. When a descriptor is given, it imports that dump tagged as coming
 * from recent history in the welcome panel. The action argument is not read.
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.profiler.actions.ImportProfilerResultAction
import com.intellij.profiler.api.ProfilerDumpDescriptor
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.profiler.statistics.SnapshotImportEventData
import com.intellij.profiler.statistics.SnapshotImportOrigin

internal class OpenSnapshotFromHistory(private val owner: WelcomeScreenPanel.MySnapshotTree): (WelcomeScreenPanel.MySnapshotTree.SnapshotAction, ProfilerDumpDescriptor?) -> Unit {
  override fun invoke(action: WelcomeScreenPanel.MySnapshotTree.SnapshotAction, descriptor: ProfilerDumpDescriptor?) {
    ProfilerUsageTriggerCollector.logWelcomePanelInteraction(owner.project, ProfilerUsageTriggerCollector.WelcomePanelActionFusDescriptor.OPEN_RECENT_CONTEXT)
    // A null descriptor stops after the log entry, and nothing is imported.
    descriptor?.let {
      val eventData = SnapshotImportEventData(SnapshotImportOrigin.RECENT, WelcomeScreenPanel.WelcomePanelSnapshotSource)
      ImportProfilerResultAction.importProfilerDump(owner.project, it, eventData = eventData)
    }
  }
}
