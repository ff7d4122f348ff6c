package com.intellij.profiler.ultimate.async.configurations

import com.intellij.profiler.ultimate.AbstractJavaProfilerConfigurationState
import com.intellij.profiler.ultimate.configurations.IntellijProfilerConfigurationState
import com.intellij.profiler.ultimate.configurations.IntellijProfilerConfigurationType
import com.intellij.util.xmlb.annotations.Attribute

/** Settings of an async-profiler based configuration: agent options, a custom agent path, native frames. */
abstract class AsyncProfilerConfigurationStateBase : AbstractJavaProfilerConfigurationState() {
  abstract val bundledAsyncProfilerVersion: String

  abstract var agentOptionsString: String?

  /** A custom agent library; empty means the bundled one. */
  @get:Attribute
  var agentPath by string()

  @get:Attribute
  var collectNativeCalls by property(true)

  /**
   * The agent's settings. The bundled agent is upstream async-profiler, so IntelliJ's own agent switches are not added;
   * without native calls, native frames are left out of the stacks.
   */
  fun createAgentOptions(): AgentOptions {
    val options = agentOptionsString.orEmpty().trim().trim(',')
    return AgentOptions(if (collectNativeCalls || "cstack=" in options) options
                        else listOf(options, "cstack=no").filter { it.isNotEmpty() }.joinToString(","), false)
  }

  companion object {
    @Suppress("DEPRECATION")
    fun create(configurationTypeId: String, displayName: String, agentOptions: String? = null, agentPath: String? = null): AsyncProfilerConfigurationStateBase {
      val state = when (configurationTypeId) {
        IntellijProfilerConfigurationType.ID -> IntellijProfilerConfigurationState()
        AsyncProfilerCPUConfigurationType.ID -> AsyncProfilerCPUConfigurationState()
        else -> AsyncProfilerConfigurationState()
      }
      return state.apply {
        this.displayName = displayName
        agentOptions?.let { agentOptionsString = it }
        agentPath?.let { this.agentPath = it }
      }
    }
  }
}
