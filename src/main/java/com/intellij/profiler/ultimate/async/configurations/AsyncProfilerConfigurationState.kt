/*
 * Supplies the async profiler state with a fixed bundled version and type id, and an agent options
 * string that defaults to CPU sampling at a 10ms interval.
 */
package com.intellij.profiler.ultimate.async.configurations

import com.intellij.util.xmlb.annotations.Attribute

class AsyncProfilerConfigurationState : AsyncProfilerConfigurationStateBase() {
  override val bundledAsyncProfilerVersion: String
    get() = BUNDLED_VERSION

  override val configurationTypeId: String
    get() = "AsyncProfilerConfiguration"

  @get:Attribute
  override var agentOptionsString: String? by property(DEFAULT_OPTIONS) {
    it == DEFAULT_OPTIONS
  }

  companion object {
    const val BUNDLED_VERSION = "2.10"
    const val DEFAULT_OPTIONS = "event=cpu,interval=10ms"
  }
}
