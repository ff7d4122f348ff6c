/*
 * Captures a memory snapshot of the Java process selected in the welcome screen's process tree. It
 * does this by giving the base snapshot action that process's pid and short name. Once the dump
 * file exists, it logs the file size, queues a tree refresh with invokeLater and imports the dump
 * into the project. Each click is logged before the base action runs.
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.profiler.actions.ImportProfilerResultAction
import com.intellij.profiler.statistics.CaptureMemorySnapshotOrigin
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.profiler.ultimate.welcome.actions.CaptureMemorySnapshot
import java.io.File

internal class CaptureSelectedProcessMemory(private val tree: WelcomeScreenPanel.MyProcessesTree, private val panel: WelcomeScreenPanel) :
  CaptureMemorySnapshot() {
  /**
   * With no Java process resolved for the event, the base action receives pid -1 and an empty
   * name.
   */
  override fun getProcessId(e: AnActionEvent) = tree.getJavaProcess(e)?.pid ?: -1
  override fun getApplicationName(e: AnActionEvent) = tree.getJavaProcess(e)?.shortName ?: ""
  override fun afterDumpCreated(project: Project, file: File) {
    ProfilerUsageTriggerCollector.logMemorySnapshotGenerated(project, file.length(), CaptureMemorySnapshotOrigin.WELCOME_SCREEN)
    ApplicationManager.getApplication().invokeLater { tree.onUpdate() }
    ImportProfilerResultAction.importProfilerDump(project, file)
  }

  override fun actionPerformed(e: AnActionEvent) {
    ProfilerUsageTriggerCollector.logWelcomePanelInteraction(panel.project, ProfilerUsageTriggerCollector.WelcomePanelActionFusDescriptor.CAPTURE_MEMORY_SNAPSHOT)
    super.actionPerformed(e)
  }
}
