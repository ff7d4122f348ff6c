/*
 * Lists the recognised JFR event types with their identifier strings and groups; the two
 * profiler.* wall-clock events are still placed in the CPU group.
 */
package com.intellij.profiler.ultimate.jfr.events

enum class JfrEvent(
  val identifier: String,
  val group: JfrEventGroup
) {
  EXECUTION_SAMPLE("jdk.ExecutionSample", JfrEventGroup.CPU),
  ALLOC_INSIDE_TLAB("jdk.ObjectAllocationInNewTLAB", JfrEventGroup.MEMORY),
  ALLOC_OUTSIDE_TLAB("jdk.ObjectAllocationOutsideTLAB", JfrEventGroup.MEMORY),
  OBJECT_ALLOCATION_SAMPLE("jdk.ObjectAllocationSample", JfrEventGroup.MEMORY),
  WALL_CLOCK_SLEEPING("profiler.WallClockSleeping", JfrEventGroup.CPU),
  WALL_CLOCK_SAMPLE("profiler.WallClockSample", JfrEventGroup.CPU); // wall-clock samples of upstream async-profiler

  companion object {
    /**
     * A null or unknown identifier yields null.
     */
    fun fromIdentifier(identifier: String?): JfrEvent? {
      return JfrEvent.entries.firstOrNull { it.identifier == identifier }
    }
  }
}
