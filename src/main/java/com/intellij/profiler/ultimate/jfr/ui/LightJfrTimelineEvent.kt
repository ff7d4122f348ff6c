/*
 * Lightweight timeline events that hold only a start and a duration. Each subclass fixes the kind,
 * and each event serves as its own content.
 */
package com.intellij.profiler.ultimate.jfr.ui

sealed class LightJfrTimelineEvent(
  override val start: Long,
  private val duration: Int = 0
) : JFRTimelineEvent() {
  /**
   * The end is derived, not stored: start 1000 with duration 250 ends at 1250. The default
   * duration of 0 makes a point event whose end equals its start.
   */
  override val end: Long
    get() = start + duration

  override val content: LightJfrTimelineEvent
    get() = this

  class CpuRunning(start: Long, duration: Int = 0) : LightJfrTimelineEvent(start, duration) {
    override val kind get() = JfrTimelineEventKind.CPU_RUNNING
  }

  class CpuSleeping(start: Long, duration: Int = 0) : LightJfrTimelineEvent(start, duration) {
    override val kind get() = JfrTimelineEventKind.CPU_SLEEPING
  }

  class Memory(start: Long, duration: Int = 0) : LightJfrTimelineEvent(start, duration) {
    override val kind get() = JfrTimelineEventKind.MEMORY
  }

  companion object {
    fun fromKind(kind: JfrTimelineEventKind, start: Long, duration: Int = 0) : LightJfrTimelineEvent {
      return when (kind) {
        JfrTimelineEventKind.CPU_RUNNING -> CpuRunning(start, duration)
        JfrTimelineEventKind.CPU_SLEEPING -> CpuSleeping(start, duration)
        JfrTimelineEventKind.MEMORY -> Memory(start, duration)
      }
    }
  }
}
