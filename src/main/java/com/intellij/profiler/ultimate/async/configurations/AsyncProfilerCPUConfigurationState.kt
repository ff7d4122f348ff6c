/*
 * Deprecated persisted state for the old CPU profiler configuration; it reuses the bundled version
 * of the current state and defaults the agent options to a 10 ms interval.
 */
package com.intellij.profiler.ultimate.async.configurations

import com.intellij.util.xmlb.annotations.Attribute

@Deprecated(
  message = "Obsolete after async-profiler 2.0 release, any such configuration will be removed by AsyncProfilerConfigurationsMigrator",
  replaceWith = ReplaceWith("AsyncProfilerConfigurationState")
)
class AsyncProfilerCPUConfigurationState : AsyncProfilerConfigurationStateBase() {
  override val bundledAsyncProfilerVersion: String = AsyncProfilerConfigurationState.BUNDLED_VERSION
  override val configurationTypeId: String = AsyncProfilerCPUConfigurationType.ID
  /**
   * The lambda treats interval=10ms as the default value.
   */
  @get:Attribute
  override var agentOptionsString: String? by property("interval=10ms") { it == "interval=10ms" }
}
