package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.ultimate.jfr.events.JfrThreadTimelineData

internal object JFRDumpViewCombineClosure1x1 : (ThreadInfo) -> List<JfrThreadTimelineData> {
  override fun invoke(it: ThreadInfo): List<JfrThreadTimelineData> = ArrayList<JfrThreadTimelineData>()
}
