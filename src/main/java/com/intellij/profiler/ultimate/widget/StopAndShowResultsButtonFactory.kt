/*
 * Builds the "stop recording" button; a click logs usage, tells the controller to switch windows
 * once the data is ready, and stops the profiler process.
 */
package com.intellij.profiler.ultimate.widget

import com.intellij.profiler.commonProfilerMessage
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector

import javax.swing.JButton

internal class StopAndShowResultsButtonFactory(
  private val widgetPanel: JavaProfilerWidgetPanel,
  private val controller: JavaProfilerWidgetPanel.MyRecordingController,
) : () -> JButton {

  override fun invoke(): JButton {
    val button = JButton()
    button.isOpaque = false
    button.text = commonProfilerMessage("run.profiler.stopRecordingAndShow")
    button.addActionListener {
      ProfilerUsageTriggerCollector.logRunWidgetInteraction(
        widgetPanel.profilerProcess.project,
        ProfilerUsageTriggerCollector.RunWidgetActionFusDescriptor.WIDGET_STOP_RECORDING
      )
      // The flag is set before stop(), so it is already in place if data becomes ready during or
      // right after stopping.
      controller.switchWindowOnDataReadyRequired = true
      widgetPanel.profilerProcess.stop()
    }
    return button
  }
}
