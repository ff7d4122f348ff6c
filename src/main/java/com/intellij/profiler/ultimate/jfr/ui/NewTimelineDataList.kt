/*
 * Supplies a fresh empty list for any thread and ignores the thread itself; its Function shape
 * matches the mapping function that Map.computeIfAbsent takes.
 */
package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.ultimate.jfr.events.JfrThreadTimelineData
import java.util.function.Function

internal object NewTimelineDataList : Function<ThreadInfo, MutableList<JfrThreadTimelineData>> {
  override fun apply(it: ThreadInfo): MutableList<JfrThreadTimelineData> = ArrayList<JfrThreadTimelineData>()
}
