/*
 * Callback that records a snapshot-folder change interaction in welcome panel usage statistics for
 * the given project and does nothing else.
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.openapi.project.Project
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector

internal object SnapshotFolderChangeLogger : (Project) -> Unit {
  override fun invoke(project: Project) {
    ProfilerUsageTriggerCollector.logWelcomePanelInteraction(project, ProfilerUsageTriggerCollector.WelcomePanelActionFusDescriptor.CHANGE_SNAPSHOT_FOLDER)
  }
}
