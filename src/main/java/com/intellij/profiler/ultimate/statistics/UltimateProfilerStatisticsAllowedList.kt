/*
 * Declares which tab ids, event ids and non-action place names the profiler statistics may report
 * for this module.
 */
package com.intellij.profiler.ultimate.statistics

import com.intellij.profiler.statistics.ProfilerStatisticsAllowedList
import com.intellij.profiler.ultimate.jfr.events.JfrEventGroup
import com.intellij.profiler.ultimate.welcome.WelcomeScreenPanel

class UltimateProfilerStatisticsAllowedList : ProfilerStatisticsAllowedList {
  override val tabIds: List<String> get() = listOf("jfrEvents")

  /**
   * Recomputed on each read, so the id of every JfrEventGroup value is always included.
   */
  override val eventIds: List<String> get() = JfrEventGroup.values().map { it.id }

  override val allowedNonActionPlaceNames: List<String> get() = listOf(WelcomeScreenPanel.WelcomePanelSnapshotSource.name)
}
