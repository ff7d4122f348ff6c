/*
 * Names the JFR events profiler tab with a localized title and the fixed id, which is also exposed
 * as a compile-time constant.
 */
package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.profiler.ui.ProfilerTabComponentNameWithId
import com.intellij.profiler.ultimate.profilerMessage

object JFREventsTabNameWithId : ProfilerTabComponentNameWithId {
  override val title: String = profilerMessage("jfr.ui.tab.events")

  override val id: String = ID

  const val ID: String = "jfrEvents"
}
