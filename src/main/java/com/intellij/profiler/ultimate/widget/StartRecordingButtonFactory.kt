/*
 * Builds the "start recording" button, which attaches a profiler again to the running target
 * process. On click it logs usage, then searches the profilers offered for the target for the one
 * whose display name is the same object as the current configuration's, and starts a session with
 * it. When the session returns a Java profiler process, the widget panel switches to that process
 * and a profiler tool window tab is added for it.
 */
package com.intellij.profiler.ultimate.widget

import com.intellij.profiler.ProfilerToolWindowManager
import com.intellij.profiler.ToolWindowActivationProperties
import com.intellij.profiler.api.AttachableTargetProcess
import com.intellij.profiler.commonProfilerMessage
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.profiler.ultimate.JavaLocalAttachProfilerProvider
import com.intellij.profiler.ultimate.JavaProfilerProcess
import com.intellij.profiler.ultimate.isProcessLikelyTerminatedByUser
import com.intellij.profiler.ultimate.isProfilerDetached

import javax.swing.JButton

internal class StartRecordingButtonFactory(private val widgetPanel: JavaProfilerWidgetPanel) : () -> JButton {

  override fun invoke(): JButton {
    val button = JButton()
    button.isOpaque = false
    button.text = commonProfilerMessage("run.profiler.startRecording")
    button.addActionListener {
      ProfilerUsageTriggerCollector.logRunWidgetInteraction(
        widgetPanel.profilerProcess.project,
        ProfilerUsageTriggerCollector.RunWidgetActionFusDescriptor.WIDGET_START_RECORDING
      )
      val targetProcess = widgetPanel.profilerProcess.targetProcess
      // A non-attachable target throws AssertionError from the click handler instead of being
      // reported to the user.
      if (targetProcess !is AttachableTargetProcess) {
        throw AssertionError("Trying to attach to the process that is considered non-attachable")
      }
      val profiler = JavaLocalAttachProfilerProvider.profilersFactory(targetProcess)
        .firstOrNull { it.profilerDisplayName === widgetPanel.profilerProcess.profilerConfiguration.displayName }
      if (profiler == null) {
        JavaProfilerWidgetPanel.LOG.warn("Could not find available profiler; perhaps it was removed after the process started? Previously used profiler: ${widgetPanel.profilerProcess.profilerConfiguration.displayName}")
        return@addActionListener
      }
      profiler.attachProfilerSession(widgetPanel.profilerProcess.project) { process ->
        if (process is JavaProfilerProcess) {
          // The panel's process is replaced before init, so later reads of profilerProcess,
          // including the project lookup below, see the new session.
          widgetPanel.profilerProcess = process
          widgetPanel.initProfilerProcess(process)
          val properties = ToolWindowActivationProperties(
            false,
            false,
            {
              !widgetPanel.processExitCode.isProcessLikelyTerminatedByUser()
                && !process.isProfilerDetached
            }
          )
          ProfilerToolWindowManager
            .getInstance(widgetPanel.profilerProcess.project)
            .addProfilerProcessTab(process, properties)
        }
      }
    }
    return button
  }
}
