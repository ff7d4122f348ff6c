/*
 * Names the kinds of samples on the JFR timeline and the groups they are filtered by. The running
 * and sleeping kinds share the CPU group, and memory samples form their own. Texts are looked up
 * in the message bundle on each access, not stored.
 */
package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.profiler.ui.timeline.TimelineModel
import com.intellij.profiler.ultimate.profilerMessage

/** A sample on the JFR timeline. */
abstract class JFRTimelineEvent : TimelineModel.TimelineInterval<JFRTimelineEvent> {
  /**
   * Subclasses give the kind, which sets the tooltip and, through its group, which filter shows
   * the sample.
   */
  abstract val kind: JfrTimelineEventKind
}

/** The kinds of timeline samples, filtered by [group]. */
enum class JfrTimelineEventKind(val group: JfrTimelineEventGroup) {
  CPU_RUNNING(JfrTimelineEventGroup.CPU), CPU_SLEEPING(JfrTimelineEventGroup.CPU), MEMORY(JfrTimelineEventGroup.MEMORY);

  val tooltipText: String
    get() = when (this) {
      CPU_RUNNING -> profilerMessage("jfr.ui.timeline.event.cpu.running")
      CPU_SLEEPING -> profilerMessage("jfr.ui.timeline.event.cpu.sleeping")
      MEMORY -> profilerMessage("jfr.ui.timeline.event.memory")
    }
}

/**
 * The filter groups of the timeline, each with its display name.
 */
enum class JfrTimelineEventGroup {
  CPU, MEMORY;

  val groupName: String
    get() = when (this) {
      CPU -> profilerMessage("jfr.ui.timeline.group.cpu")
      MEMORY -> profilerMessage("jfr.ui.timeline.group.memory")
    }
}
