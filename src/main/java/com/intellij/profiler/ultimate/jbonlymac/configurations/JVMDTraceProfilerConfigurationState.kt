/*
 * Holds the JVM DTrace profiler configuration: a native agent path serialized as an attribute, and
 * DTrace settings that start from defaultDTraceSettings.
 */
package com.intellij.profiler.ultimate.jbonlymac.configurations

import com.intellij.profiler.dtrace.SimpleProfilerSettingsState
import com.intellij.profiler.dtrace.defaultDTraceSettings
import com.intellij.profiler.ultimate.AbstractJavaProfilerConfigurationState
import com.intellij.util.xmlb.annotations.Attribute

class JVMDTraceProfilerConfigurationState : AbstractJavaProfilerConfigurationState() {
  override val configurationTypeId = "JVMDTraceProfilerConfiguration"

  @get:Attribute
  var nativeAgentPath by string()
  var settings by property(defaultDTraceSettings)

  companion object {
    // Null arguments leave the defaults in place, so callers pass only the values they want to
    // override; the display name is always set.
    fun create(displayName: String,
               nativeAgentPath: String? = null,
               settings: SimpleProfilerSettingsState? = null) =
      JVMDTraceProfilerConfigurationState().apply {
        this.displayName = displayName
        nativeAgentPath?.let { this.nativeAgentPath = it }
        settings?.let { this.settings = it }
      }
  }
}
