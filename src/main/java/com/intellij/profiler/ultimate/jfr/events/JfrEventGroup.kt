package com.intellij.profiler.ultimate.jfr.events

import com.intellij.profiler.ultimate.profilerMessage

/** A call tree of a recording: its [id] and tab name. */
enum class JfrEventGroup(val id: String) {
  CPU("cpu"), WALL_CPU("wall.cpu"), WALL_TOTAL("wall.total"), MEMORY("memory");

  val groupName: String
    get() = when (this) {
      CPU -> profilerMessage("jfr.event.group.cpu")
      WALL_CPU -> profilerMessage("jfr.event.group.wall.cpu")
      WALL_TOTAL -> profilerMessage("jfr.event.group.wall.total")
      MEMORY -> profilerMessage("jfr.event.group.memory")
    }
}
