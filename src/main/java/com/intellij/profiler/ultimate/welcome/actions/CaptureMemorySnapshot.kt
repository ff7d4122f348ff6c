/*
 * Captures a heap dump of a running Java process, whose pid and name the subclass supplies, and
 * saves it as an .hprof file in the snapshot folder. The action first settles the folder on the
 * calling thread, possibly asking the user to choose one. It then queues a non-cancellable
 * background task that names the file, dumps the heap, registers the file in the project's profile
 * history and passes it to afterDumpCreated on the EDT. Subclasses may override that hook to act
 * on the finished file.
 */
package com.intellij.profiler.ultimate.welcome.actions

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.profiler.ProfilerManager
import com.intellij.profiler.api.ProfileHistoryConfiguration
import com.intellij.profiler.api.monitor.JavaProcessMonitor
import com.intellij.profiler.getDefaultSnapshotFolder
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.snapshots.SnapshotFolder
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.io.path.exists

abstract class CaptureMemorySnapshot : DumbAwareAction(
  { profilerMessage("ui.profiler.welcome.screen.processes.capture") },
  AllIcons.Actions.Dump
) {

  abstract fun getProcessId(e: AnActionEvent): Int

  abstract fun getApplicationName(e: AnActionEvent): String

  override fun actionPerformed(e: AnActionEvent) {
    val pid = getProcessId(e)
    // A negative pid means no process is available, so nothing is captured.
    if (pid < 0) {
      return
    }

    val project = e.project ?: return

    // When no folder is configured, the default folder is created up front so the existence check
    // below passes for it.
    var snapshotFolder = SnapshotFolder.path ?: getDefaultSnapshotFolder().also {
      Files.createDirectories(it)
    }

    if (!snapshotFolder.exists()) {
      SnapshotFolder.chooseViaDialog(project) {
        snapshotFolder = it ?: getDefaultSnapshotFolder()
      }

      // Checked again because the dialog may leave the folder missing; the capture is then
      // abandoned.
      if (!snapshotFolder.exists()) {
        return
      }
    }

    val title = profilerMessage("ui.profiler.welcome.screen.processes.capturing")
    object : Task.Backgroundable(project, title, false) {
      override fun run(indicator: ProgressIndicator) {
        val appName = getApplicationName(e)
        val snapshotName = format(pid, appName)
        val file = SnapshotFolder.tryCreateFile(snapshotName, "hprof", project).dumpFile

        try {
          JavaProcessMonitor.dumpHeap(pid, file.absolutePath)
          ProfileHistoryConfiguration.getInstance(project).register(file)
          runInEdt { afterDumpCreated(project, file) }
        }
        catch (exception: IOException) {
          ProfilerManager.showStickyError(
            profilerMessage("ui.profiler.welcome.screen.processes.capturing.memory.error", appName), project
          )
          logger<JavaProcessMonitor>().info(exception)
        }
      }
    }.queue()
  }

  // Hook that runs on the EDT after the dump has been registered in the history; it does nothing
  // by default.
  open fun afterDumpCreated(project: Project, file: File) = Unit

  companion object {
    @JvmStatic
    fun format(processId: Int, appName: String): String {
      // For example, app "Foo" and pid 42 give "Foo_42_" followed by the current time in the
      // day.month.year_hour.minute.second pattern.
      val snapshotDate = SimpleDateFormat("dd.MM.yyyy_HH.mm.ss").format(Date())
      return "${appName}_${processId}_$snapshotDate"
    }
  }
}
