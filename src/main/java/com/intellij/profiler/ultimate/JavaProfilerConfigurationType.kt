/*
 * Base for Java profiler configuration types; it gives every subclass the same settings group and
 * help topic and marks the type as runnable on a target.
 */
package com.intellij.profiler.ultimate

import com.intellij.profiler.api.configurations.ProfilerConfigurationTypeBase
import com.intellij.profiler.api.configurations.RunnableOnTargetProfilerConfigurationType

abstract class JavaProfilerConfigurationType<State : AbstractJavaProfilerConfigurationState> :
  ProfilerConfigurationTypeBase<State>(),
  RunnableOnTargetProfilerConfigurationType {
  /**
   * Subclasses share this group unless they override it.
   */
  override val languageSettingsGroup = SETTINGS_GROUP

  override val helpTopic: String = PROFILER_HELP_TOPIC

  companion object {
    const val SETTINGS_GROUP = "Java Profiler Configuration Type"
    const val PROFILER_HELP_TOPIC = "procedures.profiler"
  }
}
