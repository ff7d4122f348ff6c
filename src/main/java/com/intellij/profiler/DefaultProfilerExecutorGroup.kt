/*
 * Keeps one child executor registered for each configured profiler whose configuration yields a
 * starter. The group refreshes when it is created. Each refresh builds the wanted settings from
 * the configurations manager, unregisters children whose ids are not wanted, and then registers
 * every wanted one. Each settings object asks its starter whether it applies to a project and
 * whether it can run a profile.
 */
package com.intellij.profiler

import com.intellij.execution.Executor
import com.intellij.execution.ExecutorGroup
import com.intellij.execution.RunExecutorSettings
import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.configurations.ProfilerConfigurationState
import com.intellij.profiler.api.configurations.ProfilerRunConfigurationsManager
import com.intellij.profiler.api.configurations.ProfilerStarter
import com.intellij.profiler.api.configurations.configurationType
import com.intellij.profiler.api.configurations.createStarter
import javax.swing.Icon

/** The "Profile with '...'" executors: one per configured profiler that can run run configurations. */
class DefaultProfilerExecutorGroup : ExecutorGroup<DefaultProfilerExecutorGroup.ProfilerExecutorSettings>() {
  /** The executor of the profiler configuration [state]; [starter] runs run configurations with it. */
  class ProfilerExecutorSettings(val state: ProfilerConfigurationState, private val starter: ProfilerStarter) : RunExecutorSettings {
    /**
     * Joins prefix, type id and display name, so type "async" named "Local" gives
     * "Profile:async:Local". Two configurations of one type and name get the same id.
     */
    override val id: String = EXECUTOR_ID_PREFIX + state.configurationTypeId + ":" + state.displayName

    /**
     * Falls back to the type id when the configuration has no display name.
     */
    override val actionName: String get() = commonProfilerMessage("profiler.executor.action", state.displayName ?: state.configurationTypeId)

    override val icon: Icon? get() = state.configurationType?.getIcon()

    override fun isApplicable(project: Project): Boolean = starter.isApplicable(project)

    override fun canRun(profile: RunProfile): Boolean = starter.canRun(profile)
  }

  override val id: String get() = ID
  override val actionName: String get() = commonProfilerMessage("profiler.executor.group")
  override val toolWindowId: String get() = "Run"

  init {
    // Runs refresh at creation, so a new group already holds the executors of the current
    // configurations.
    refresh()
  }

  /** Registers an executor for each configured profiler with a starter (and drops the others). */
  @Synchronized
  fun refresh() {
    val wanted = ProfilerRunConfigurationsManager.getInstance().configurations.mapNotNull { state ->
      state.createStarter()?.let { ProfilerExecutorSettings(state, it) }
    }
    for (executor in childExecutors()) {
      // Only executors whose id is missing from the wanted list are dropped; those still wanted go
      // to registerSettings again below.
      if (wanted.none { it.id == executor.id }) getRegisteredSettings(executor.id)?.let(::unregisterSettings)
    }
    wanted.forEach(::registerSettings)
  }

  companion object {
    const val ID: String = "ProfilerExecutorGroup"
    const val EXECUTOR_ID_PREFIX: String = "Profile:"

    @JvmStatic
    fun getInstance(): DefaultProfilerExecutorGroup? = Executor.EXECUTOR_EXTENSION_NAME.findExtension(DefaultProfilerExecutorGroup::class.java)
  }
}
