/*
 * Keeps a hidden flag for each JFR timeline event group and maps each event kind to a fixed
 * theme-aware color. setVisibility writes the flags that isHidden reads, and both flags start as
 * visible.
 */
package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.ui.JBColor

class JFRTimelineEventsModel {
  /**
   * Stored inverted: setVisibility(CPU, false) sets this to true, so isHidden(CPU) then returns
   * true.
   */
  private var cpuEventsHidden: Boolean = false
  private var memoryEventsHidden: Boolean = false

  private val cpuRunningColor = JBColor(0x9FFC95, 0x69BF63)
  private val cpuSleepingColor = JBColor(0xFCA495, 0xBF6B63)
  private val memoryColor = JBColor(7718140, 6519711)

  fun setVisibility(group: JfrTimelineEventGroup, visible: Boolean) {
    when (group) {
      JfrTimelineEventGroup.CPU -> cpuEventsHidden = !visible
      JfrTimelineEventGroup.MEMORY -> memoryEventsHidden = !visible
    }
  }

  fun getColor(eventKind: JfrTimelineEventKind): JBColor {
    return when (eventKind) {
      JfrTimelineEventKind.CPU_RUNNING -> cpuRunningColor
      JfrTimelineEventKind.CPU_SLEEPING -> cpuSleepingColor
      JfrTimelineEventKind.MEMORY -> memoryColor
    }
  }

  fun isHidden(group: JfrTimelineEventGroup): Boolean {
    return when (group) {
      JfrTimelineEventGroup.CPU -> cpuEventsHidden
      JfrTimelineEventGroup.MEMORY -> memoryEventsHidden
    }
  }

}
