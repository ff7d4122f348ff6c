/*
 * Wires async-profiler into the profiler configuration types. The starter reports itself
 * applicable in every project, so whether it can run depends on the configuration itself. Each
 * type builds its configurable, attacher and starter from the state. The attacher builds an agent
 * configuration from the state's agent path and options, names it after the target's short name,
 * and attaches with a timeout.
 */
package com.intellij.profiler.ultimate.async.configurations

import com.intellij.openapi.options.UnnamedConfigurable
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.AttachableTargetProcess
import com.intellij.profiler.api.ProfilerProcess
import com.intellij.profiler.api.configurations.ProfilerAttacher
import com.intellij.profiler.api.configurations.ProfilerStarter
import com.intellij.profiler.ultimate.JavaProfilerConfigurationType
import com.intellij.profiler.ultimate.JvmProfilerStarter
import com.intellij.profiler.ultimate.async.AgentConfiguration
import com.intellij.profiler.ultimate.async.AsyncProfilerProcess
import com.intellij.profiler.ultimate.async.getNativeAgentPath
import org.jetbrains.concurrency.Promise

/** Profiles a run configuration with the async-profiler agent. */
object AsyncProfilerStarter : JvmProfilerStarter {
  /**
   * This always returns true, so the extension's applicability check comes down to canRun.
   */
  override fun isApplicable(project: Project): Boolean = true
}

/** A configuration type of async-profiler: runs with [AsyncProfilerStarter], attaches through jattach. */
abstract class AsyncProfilerConfigurationTypeBase : JavaProfilerConfigurationType<AsyncProfilerConfigurationStateBase>() {
  override fun createConfigurable(state: AsyncProfilerConfigurationStateBase): UnnamedConfigurable = AsyncProfilerConfigurable(state)

  override fun createAttacher(state: AsyncProfilerConfigurationStateBase): ProfilerAttacher = object : ProfilerAttacher {
    override fun attachTo(targetProcess: AttachableTargetProcess, project: Project): Promise<out ProfilerProcess<out AttachableTargetProcess>> {
      // The state is read when attachTo is called, so edits made to it after the attacher is
      // created still take effect.
      val agentConfiguration = AgentConfiguration(getNativeAgentPath(state), state.createAgentOptions(), targetProcess.shortName, project)
      return AsyncProfilerProcess.attach(targetProcess, state, agentConfiguration, ATTACH_TIMEOUT_MS, project)
    }
  }

  /**
   * The same singleton is returned for every state.
   */
  override fun createStarter(state: AsyncProfilerConfigurationStateBase): ProfilerStarter? = AsyncProfilerStarter

  companion object {
    /**
     * This is 30 seconds, passed to attach as the time limit.
     */
    private const val ATTACH_TIMEOUT_MS = 30_000
  }
}
