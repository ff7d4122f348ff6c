package com.intellij.profiler.ultimate.configurations

import com.intellij.openapi.util.SystemInfo
import com.intellij.profiler.ultimate.async.configurations.AsyncProfilerConfigurationStateBase
import com.intellij.util.xmlb.annotations.Attribute

internal class IntellijProfilerConfigurationState : AsyncProfilerConfigurationStateBase() {
  override val bundledAsyncProfilerVersion: String = if (SystemInfo.isWindows) "2.10" else "2.10"

  override val configurationTypeId: String = IntellijProfilerConfigurationType.ID

  @get:Attribute
  override var agentOptionsString: String? by property(DEFAULT_OPTIONS) { it == DEFAULT_OPTIONS }

  companion object {
    private const val DEFAULT_OPTIONS = "event=wall,interval=10ms,jfrsync=profile"
  }
}
