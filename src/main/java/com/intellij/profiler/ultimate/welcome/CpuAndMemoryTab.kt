/*
 * Shows live CPU and memory charts for one local Java process, next to a vertical toolbar of
 * actions aimed at that process. The toolbar is built while fields initialise, then the
 * constructor installs an error handler and starts the chart panel. If charts fail, both
 * components are removed and the empty text offers a link that adds them back. The memory snapshot
 * and GC actions are enabled only while the chart panel is enabled, and disposing the tab disposes
 * the panel.
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.DumbAwareToggleAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.profiler.actions.ImportProfilerResultAction
import com.intellij.profiler.api.XLocalAttachProfiler
import com.intellij.profiler.api.monitor.CpuAndMemoryPanel
import com.intellij.profiler.api.monitor.JavaProcessMonitor
import com.intellij.profiler.commonProfilerMessage
import com.intellij.profiler.statistics.CaptureMemorySnapshotOrigin
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.profiler.ultimate.JavaLocalAttachProfilerProvider
import com.intellij.profiler.ultimate.JavaTargetProcess
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.welcome.actions.CaptureMemorySnapshot
import com.intellij.profiler.ultimate.welcome.actions.DumpThreads
import com.intellij.ui.JBColor
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.io.File

internal class CpuAndMemoryTab(
  val targetProcess: JavaTargetProcess,
  val shortName: String) : JBPanelWithEmptyText(BorderLayout()), Disposable {

  /**
   * Charts are bound to the target's pid; this tab owns the panel and frees it in dispose.
   */
  private val panel = CpuAndMemoryPanel(targetProcess.pid)
  /**
   * Passing false to createActionToolbar makes the toolbar vertical, matching its WEST placement.
   * Setting targetComponent to the panel makes actions take their data context from the charts.
   */
  private val toolbar = ActionManager.getInstance().createActionToolbar("CpuAndMemoryToolbar", createActions(), false).apply {
    targetComponent = panel
  }.component

  init {
    // Arguments are top, left, bottom, right, so only a one-pixel left edge is drawn, dividing the
    // charts from the toolbar.
    panel.border = JBUI.Borders.customLine(JBColor.border(), 0, 1, 0, 0)

    addAll()

    // Disabling the panel also disables the snapshot and GC actions, since their update methods
    // copy panel.isEnabled. The exception message, if any, is added in error style after the
    // generic text.
    panel.setErrorHandler { _, exc ->
      panel.isEnabled = false
      emptyText.clear()
      emptyText.appendText(profilerMessage("ui.profiler.welcome.screen.charts.cannot.load"))
      exc?.localizedMessage?.let {
        emptyText.appendLine(it, SimpleTextAttributes.ERROR_ATTRIBUTES, null)
      }

      emptyText.appendLine("")
      // The link re-adds the same panel and toolbar instances, so no state is rebuilt. It does not
      // touch panel.isEnabled.
      emptyText.appendLine(profilerMessage("ui.profiler.welcome.screen.charts.reshow"), SimpleTextAttributes.LINK_ATTRIBUTES) {
        addAll()
        repaint()
      }

      // With no child components left, the panel shows its empty text in place of the charts.
      removeAll()
      repaint()
    }

    // Started only after the handler is set, so failures during start reach it.
    panel.restart()
  }

  private fun addAll() {
    add(panel, BorderLayout.CENTER)
    add(toolbar, BorderLayout.WEST)
  }

  private fun createActions(): DefaultActionGroup {
    val actions = DefaultActionGroup()

    val settings = DefaultActionGroup().also {
      it.templatePresentation.icon = AllIcons.Actions.Show
      it.templatePresentation.text = com.intellij.profiler.profilerMessage("settings.callTree.viewSettings")
      it.isPopup = true
    }

    // The three window toggles share one value, panel.seconds, so at most one is shown selected:
    // -1 for the whole history, 60 and 300 for the others. setSelected ignores the state argument,
    // so clicking the selected entry leaves it selected.
    settings.add(object : DumbAwareToggleAction(profilerMessage("ui.profiler.welcome.screen.charts.showAll")) {
      override fun isSelected(e: AnActionEvent): Boolean {
        return panel.seconds == -1
      }

      override fun setSelected(e: AnActionEvent, state: Boolean) {
        panel.seconds = -1
      }

      override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
      }
    })

    settings.add(object : DumbAwareToggleAction(profilerMessage("ui.profiler.welcome.screen.charts.lastMinute")) {
      override fun isSelected(e: AnActionEvent): Boolean {
        return panel.seconds == 60
      }

      override fun setSelected(e: AnActionEvent, state: Boolean) {
        panel.seconds = 60
      }

      override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
      }
    })

    // 60 * 5 is a five-minute window, 300 seconds.
    settings.add(object : DumbAwareToggleAction(profilerMessage("ui.profiler.welcome.screen.charts.lastFiveMinute")) {
      override fun isSelected(e: AnActionEvent): Boolean {
        return panel.seconds == 60 * 5
      }

      override fun setSelected(e: AnActionEvent, state: Boolean) {
        panel.seconds = 60 * 5
      }

      override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
      }
    })

    settings.addSeparator()

    // Clearing the charts leaves the selected time window unchanged.
    settings.add(object : DumbAwareAction(profilerMessage("ui.profiler.welcome.screen.charts.clear")) {
      override fun actionPerformed(e: AnActionEvent) {
        panel.clear()
      }
    })

    actions.add(settings)

    actions.add(createRunProfilerActions())

    val dump = DefaultActionGroup().also {
      it.templatePresentation.icon = AllIcons.Actions.Dump
      it.isPopup = true
    }

    // The snapshot is taken from this tab's pid and named with shortName. Once the file exists,
    // its length is logged for usage statistics with the CPU_MEMORY_TAB origin, and the dump is
    // imported into the project. The icon is removed so the popup entry shows text only.
    dump.add(object : CaptureMemorySnapshot() {
      override fun getProcessId(e: AnActionEvent): Int {
        return targetProcess.pid
      }

      override fun getApplicationName(e: AnActionEvent): String {
        return shortName
      }

      override fun afterDumpCreated(project: Project, file: File) {
        ProfilerUsageTriggerCollector.logMemorySnapshotGenerated(project, file.length(), CaptureMemorySnapshotOrigin.CPU_MEMORY_TAB)
        ImportProfilerResultAction.importProfilerDump(project, file)
      }

      override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = panel.isEnabled
      }

      override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
      }
    }.apply { templatePresentation.icon = null })

    // Thread dumps are taken from this tab's target process.
    dump.add(object : DumpThreads() {
      override fun getJavaProcess(e: AnActionEvent): JavaTargetProcess {
        return targetProcess
      }
    })

    actions.add(dump)

    actions.add(PerformGCAction())

    return actions
  }

  private fun createRunProfilerActions(): AnAction = object : DefaultActionGroup() {
    init {
      templatePresentation.icon = AllIcons.Actions.Profile
      templatePresentation.text = commonProfilerMessage("run.profiler.action")
      isPopup = true
    }

    // Children are rebuilt on every call, one entry per profiler the provider returns for this
    // process. If the event has no project, choosing an entry does nothing.
    override fun getChildren(e: AnActionEvent?): Array<AnAction> {
      class MyAction(val attach: XLocalAttachProfiler) : DumbAwareAction(attach.profilerDisplayName) {
        override fun actionPerformed(e: AnActionEvent) {
          val project = e.project ?: return
          attach.attachProfilerSession(project)
        }
      }

      return JavaLocalAttachProfilerProvider.profilersFactory(targetProcess)
        .map(::MyAction)
        .toTypedArray()
    }
  }

  override fun dispose() {
    Disposer.dispose(panel)
  }

  private inner class PerformGCAction : DumbAwareAction(
    { profilerMessage("ui.profiler.welcome.screen.charts.gc") }, AllIcons.Actions.GC) {

    override fun actionPerformed(e: AnActionEvent) {
      // Connecting to the remote process runs on a pooled thread so the UI thread is not blocked
      // while the GC request is sent.
      ApplicationManager.getApplication().executeOnPooledThread {
        JavaProcessMonitor.connect(targetProcess.pid) { it.memoryBean.gc() }
      }
    }

    // GC is offered only while the charts are working, and the error handler switches it off.
    override fun update(e: AnActionEvent) {
      e.presentation.isEnabled = panel.isEnabled
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
      return ActionUpdateThread.EDT
    }
  }
}
