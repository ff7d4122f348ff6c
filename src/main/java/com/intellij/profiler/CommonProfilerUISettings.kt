package com.intellij.profiler

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage

/** Settings of the profiler's views: the snapshot folder, the process list's options (kept across restarts). */
@Service(Service.Level.APP)
@State(name = "CommonProfilerUISettings", storages = [Storage("profilerUISettings.xml")])
class CommonProfilerUISettings : SimplePersistentStateComponent<CommonProfilerUISettings.SettingsState>(SettingsState()) {
  class SettingsState : BaseState() {
    var processOptions by property(ProcessOptions())
    var snapshotOptions by property(SnapshotOptions())
  }

  class ProcessOptions : BaseState() {
    /** Hide IDEs, build tools and other development tools in the process list. */
    var filterDevelopmentTools by property(true)
    /** Show IDE processes in another color. */
    var highlightIdeProcesses by property(true)
  }

  class SnapshotOptions : BaseState() {
    /** Where snapshots are written; empty for [getDefaultSnapshotFolder]. */
    var folder by string()
  }

  companion object {
    @JvmStatic
    fun getInstance(): CommonProfilerUISettings = ApplicationManager.getApplication().getService(CommonProfilerUISettings::class.java)

    @get:JvmName("instanceValue")
    val instance: CommonProfilerUISettings get() = getInstance()
  }
}
