package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.profiler.ui.SELECTED_TAB_COMPONENT_ID
import com.intellij.ui.OnePixelSplitter

// Splitter that reports the JFR events tab as the selected tab component
internal class JfrEventsPanel(vertical: Boolean, proportion: Float) : OnePixelSplitter(vertical, proportion), DataProvider {
  /**
   * Only the selected-tab request is answered, with the events tab id; any other data id yields
   * null.
   */
  override fun getData(dataId: String): Any? {
    if (SELECTED_TAB_COMPONENT_ID.`is`(dataId)) {
      return JFREventsTabNameWithId
    }
    return null
  }
}
