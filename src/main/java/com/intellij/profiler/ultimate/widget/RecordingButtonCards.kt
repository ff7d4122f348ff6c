/*
 * A card panel that shows one of the recording controller's three buttons, picked by button state,
 * with the state serving as both the card key and the prepared UI value.
 */
package com.intellij.profiler.ultimate.widget

import com.intellij.ui.CardLayoutPanel

import javax.swing.JButton

internal class RecordingButtonCards(
  private val controller: JavaProfilerWidgetPanel.MyRecordingController,
) : CardLayoutPanel<JavaProfilerWidgetPanel.MyControllerButtonStates, JavaProfilerWidgetPanel.MyControllerButtonStates, JButton>() {

  /**
   * The identity mapping is used because the state alone is enough to pick a button.
   */
  override fun prepare(key: JavaProfilerWidgetPanel.MyControllerButtonStates): JavaProfilerWidgetPanel.MyControllerButtonStates {
    return key
  }

  /**
   * STOP_RECORDING maps to the button that stops recording and then shows results.
   */
  override fun create(ui: JavaProfilerWidgetPanel.MyControllerButtonStates): JButton = when (ui) {
    JavaProfilerWidgetPanel.MyControllerButtonStates.START_RECORDING -> controller.startRecordingButton
    JavaProfilerWidgetPanel.MyControllerButtonStates.STOP_RECORDING -> controller.stopRecordingShowResultsButton
    JavaProfilerWidgetPanel.MyControllerButtonStates.SHOW_RESULTS -> controller.showResultsButton
  }
}
