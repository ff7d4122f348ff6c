/*
 * Builds a non-opaque "show results" button whose click logs a usage event for the current project
 * and then asks the recording controller to show the tool window content.
 */
package com.intellij.profiler.ultimate.widget

import com.intellij.profiler.commonProfilerMessage
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector

import javax.swing.JButton

internal class ShowResultsButtonFactory(
  private val widgetPanel: JavaProfilerWidgetPanel,
  private val controller: JavaProfilerWidgetPanel.MyRecordingController
) : () -> JButton {

  override fun invoke(): JButton {
    val button = JButton()
    button.isOpaque = false
    button.text = commonProfilerMessage("run.profiler.showResults")
    // Logging comes first on each click, so the event is recorded even if showing the content
    // fails.
    button.addActionListener {
      ProfilerUsageTriggerCollector.logRunWidgetInteraction(
        widgetPanel.profilerProcess.project,
        ProfilerUsageTriggerCollector.RunWidgetActionFusDescriptor.WIDGET_SHOW_RESULTS
      )
      controller.showToolWindowContent()
    }
    return button
  }
}
