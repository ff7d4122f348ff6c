/*
 * Filters and converts saved profiler configurations in one pass. A state that the subclass's
 * shouldMigrate rejects passes through unchanged, while an accepted one is either discarded or
 * rewritten by the subclass. Subclasses decide which states qualify and how to rewrite them, and
 * the base class owns the default-settings check.
 */
package com.intellij.profiler.ultimate

import com.intellij.profiler.api.configurations.ProfilerConfigurationState
import com.intellij.profiler.api.configurations.ProfilerConfigurationsMigrator
import com.intellij.profiler.ultimate.async.configurations.AsyncProfilerConfigurationStateBase
import com.intellij.profiler.ultimate.jfr.configuration.JFRConfigurationState

/**
 * Configurations that need migration are converted via [doMigrateState].
 * Configurations with default settings are dropped.
 */
abstract class JavaProfilerConfigurationsMigrator : ProfilerConfigurationsMigrator {
  override fun migrate(configurations: List<ProfilerConfigurationState>): List<ProfilerConfigurationState> {
    // mapNotNull drops the null returned for default configurations, so the result can be shorter
    // than the input while survivors keep their order.
    return configurations.mapNotNull { migrate(it) }
  }

  private fun migrate(configurationState: ProfilerConfigurationState): ProfilerConfigurationState? {
    if (!shouldMigrate(configurationState)) return configurationState
    // Precondition: shouldMigrate must accept only AbstractJavaProfilerConfigurationState
    // instances, or this cast throws ClassCastException.
    if ((configurationState as AbstractJavaProfilerConfigurationState).hasDefaultSettings()) return null // Ignore default configurations
    return doMigrateState(configurationState)
  }

  abstract fun shouldMigrate(configurationState: ProfilerConfigurationState): Boolean
  abstract fun doMigrateState(configurationState: ProfilerConfigurationState): ProfilerConfigurationState

  private fun AbstractJavaProfilerConfigurationState.hasDefaultSettings(): Boolean {
    // The copy takes an empty name and keeps every other setting, so a configuration that differs
    // from the default only by its name counts as default. Types other than async and JFR are
    // never treated as default and always reach doMigrateState.
    val configWithDefaultName = when (this) {
      is AsyncProfilerConfigurationStateBase -> {
        AsyncProfilerConfigurationStateBase.create(configurationTypeId, "", this.agentOptionsString, this.agentPath)
      }
      is JFRConfigurationState -> {
        JFRConfigurationState.create("", this.startSetting, this.flightRecorderOptions)
      }
      else -> {
        return false
      }
    }
    return configWithDefaultName.isEqualToDefault()
  }
}
