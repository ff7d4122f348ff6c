/*
 * Selects async-profiler and JFR configuration states for migration into the Java profiler
 * configuration group. No configuration type IDs are declared obsolete. Each selected state goes
 * through doMigrateState without being changed.
 */
package com.intellij.profiler.ultimate.configurations

import com.intellij.profiler.api.configurations.ProfilerConfigurationState
import com.intellij.profiler.ultimate.JavaProfilerConfigurationsMigrator
import com.intellij.profiler.ultimate.async.configurations.AsyncProfilerConfigurationState
import com.intellij.profiler.ultimate.jfr.configuration.JFRConfigurationState

internal class IntellijProfilerConfigurationsMigrator : JavaProfilerConfigurationsMigrator() {
  override val name: String = "Async Profiler/JFR -> IntelliJ migrator"

  override val obsoleteConfigurationTypeIds: Set<String> = emptySet()

  /**
   * Only these two state classes are selected. Any other ProfilerConfigurationState, including
   * IntelliJ Profiler states, returns false.
   */
  override fun shouldMigrate(configurationState: ProfilerConfigurationState): Boolean = configurationState is AsyncProfilerConfigurationState || configurationState is JFRConfigurationState

  /**
   * Returns the very object it was given, with no copy and no field changed.
   */
  override fun doMigrateState(configurationState: ProfilerConfigurationState): ProfilerConfigurationState {
    return configurationState
  }

  override val languageSettingsGroup: String = "Java Profiler Configuration Type"

  override val indexNumber: Int = 3
}
