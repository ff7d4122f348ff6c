/*
 * Holds the settings of an IntelliJ Profiler configuration. It ties the configuration to the
 * bundled async-profiler version and to this configuration type's ID, and gives the agent options
 * a fixed default.
 */
package com.intellij.profiler.ultimate.configurations

import com.intellij.profiler.ultimate.async.configurations.AsyncProfilerConfigurationState
import com.intellij.profiler.ultimate.async.configurations.AsyncProfilerConfigurationStateBase
import com.intellij.util.xmlb.annotations.Attribute

internal class IntellijProfilerConfigurationState : AsyncProfilerConfigurationStateBase() {
  override val bundledAsyncProfilerVersion: String = AsyncProfilerConfigurationState.BUNDLED_VERSION

  override val configurationTypeId: String = IntellijProfilerConfigurationType.ID

  /**
   * Stored as an XML attribute. The lambda treats a value equal to DEFAULT_OPTIONS as the default,
   * so the initial value and the predicate must change together.
   */
  @get:Attribute
  override var agentOptionsString: String? by property(DEFAULT_OPTIONS) { it == DEFAULT_OPTIONS }

  companion object {
    private const val DEFAULT_OPTIONS = "event=wall,interval=10ms,jfrsync=profile"
  }
}
