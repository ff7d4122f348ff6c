/*
 * Java program runner registered under the id "Profile". It accepts a run only when the executor
 * belongs to the default profiler group and holds Java profiler settings. The launch itself is
 * inherited from the default Java runner, and each run gets fresh profiler runner settings as
 * configuration data.
 */
package com.intellij.profiler.ultimate

import com.intellij.execution.configurations.ConfigurationInfoProvider
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.impl.DefaultJavaProgramRunner
import com.intellij.execution.runners.RunConfigurationWithSuppressedDefaultRunAction
import com.intellij.profiler.DefaultProfilerExecutorGroup

class DefaultJavaProfilerRunner : DefaultJavaProgramRunner() {

  override fun getRunnerId() = RUNNER_ID

  companion object {
    internal const val RUNNER_ID = "Profile"
  }

  override fun canRun(executorId: String, profile: RunProfile): Boolean {
    if (profile is RunConfigurationWithSuppressedDefaultRunAction) {
      return false
    }
    // A missing group, an unregistered executor id or a null state each yields false rather than
    // an error.
    val profilerExecutorSettings = DefaultProfilerExecutorGroup.getInstance()
      ?.getRegisteredSettings(executorId) as DefaultProfilerExecutorGroup.ProfilerExecutorSettings? ?: return false
    val profilerConfigurationState = profilerExecutorSettings.state ?: return false
    return profilerConfigurationState is AbstractJavaProfilerConfigurationState && profilerExecutorSettings.canRun(profile)
  }

  override fun createConfigurationData(settingsProvider: ConfigurationInfoProvider): ProfilerRunnerSettings = ProfilerRunnerSettings()

}
