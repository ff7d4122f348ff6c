package com.intellij.profiler.ui

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.profiler.commonProfilerMessage
import com.intellij.ui.tabs.TabInfo

/** A tab of a profiler result view: its title and the id statistics report it by. */
interface ProfilerTabComponentNameWithId {
  val title: String
  val id: String
}

enum class CommonProfilerTabNameWithId(override val id: String) : ProfilerTabComponentNameWithId {
  FLAME_GRAPH("flameGraph"),
  CALL_TREE("callTree"),
  TIMELINE("timeline");

  override val title: String
    get() = when (this) {
      FLAME_GRAPH -> commonProfilerMessage("ui.tab.flamegraph")
      CALL_TREE -> commonProfilerMessage("ui.tab.calltree")
      TIMELINE -> commonProfilerMessage("ui.tab.timeline")
    }
}

/** A tab that profiler data adds to its view, with the name it is known by. */
class TabHolder(val tabInfo: TabInfo, val name: ProfilerTabComponentNameWithId)

/** The tab component selected in a profiler result view. */
@JvmField
val SELECTED_TAB_COMPONENT_ID: DataKey<ProfilerTabComponentNameWithId> = DataKey.create("profiler.selected.tab.component.id")
