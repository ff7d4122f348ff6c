package com.intellij.profiler.ultimate.jfr.events

import com.intellij.profiler.ultimate.profilerMessage

/** A call tree of a recording: its [id] and the key of its tab name. */
enum class JfrEventGroup(val id: String, private val nameKey: String) {
  CPU("cpu", "jfr.event.group.cpu"),
  WALL_CPU("wall.cpu", "jfr.event.group.wall.cpu"),
  WALL_TOTAL("wall.total", "jfr.event.group.wall.total"),
  MEMORY("memory", "jfr.event.group.memory");

  val groupName: String get() = profilerMessage(nameKey)
}
