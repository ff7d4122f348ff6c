package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.profiler.ui.timeline.TimelineModel
import com.intellij.profiler.ultimate.profilerMessage

/** A sample on the JFR timeline. */
abstract class JFRTimelineEvent : TimelineModel.TimelineInterval<JFRTimelineEvent> {
  abstract val kind: JfrTimelineEventKind
}

/** The kinds of timeline samples, filtered by [group]. */
enum class JfrTimelineEventKind(val group: JfrTimelineEventGroup, private val tooltipKey: String) {
  CPU_RUNNING(JfrTimelineEventGroup.CPU, "jfr.ui.timeline.event.cpu.running"),
  CPU_SLEEPING(JfrTimelineEventGroup.CPU, "jfr.ui.timeline.event.cpu.sleeping"),
  MEMORY(JfrTimelineEventGroup.MEMORY, "jfr.ui.timeline.event.memory");

  val tooltipText: String get() = profilerMessage(tooltipKey)
}

enum class JfrTimelineEventGroup(private val nameKey: String) {
  CPU("jfr.ui.timeline.group.cpu"),
  MEMORY("jfr.ui.timeline.group.memory");

  val groupName: String get() = profilerMessage(nameKey)
}
