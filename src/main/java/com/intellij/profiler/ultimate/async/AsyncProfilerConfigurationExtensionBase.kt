/*
 * A run-configuration extension that adds the async-profiler agent to the launched JVM. It applies
 * only where the starter is applicable and can run the configuration. It acts only when the runner
 * settings are the profiler's and the executor has an async state; the subclass then gets those
 * settings. The helper builds the agent configuration and the `-agentpath` argument, and records
 * the state and agent configuration in the configuration's user data under their keys for later
 * steps. Consoles are wrapped with the profiler widget only when the executor has an async state.
 */
package com.intellij.profiler.ultimate.async

import com.intellij.execution.Executor
import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.configurations.JavaTargetDependentParameters
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.target.java.JavaTargetParameter
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.intellij.profiler.ultimate.JavaProfilerConfigurationExtension
import com.intellij.profiler.ultimate.ProfilerRunnerSettings
import com.intellij.profiler.ultimate.async.configurations.AsyncProfilerConfigurationStateBase
import com.intellij.profiler.ultimate.async.configurations.AsyncProfilerStarter
import com.intellij.profiler.ultimate.widget.JavaProfilerConsoleWidgetManager

/** Adds the async-profiler agent (`-agentpath:...=start,...,file=<snapshot>`) to the JVM a run configuration launches. */
abstract class AsyncProfilerConfigurationExtensionBase : JavaProfilerConfigurationExtension<AgentConfiguration>() {
  override val profilerParametersKey: Key<AgentConfiguration> = AGENT_CONFIGURATION_KEY

  override fun isApplicableFor(configuration: RunConfigurationBase<*>): Boolean =
    AsyncProfilerStarter.isApplicable(configuration.project) && AsyncProfilerStarter.canRun(configuration)

  final override fun <T : RunConfigurationBase<*>> updateJavaParameters(
    configuration: T, params: JavaParameters, runnerSettings: RunnerSettings?, executor: Executor
  ) {
    // Ordinary runs without the profiler's runner settings leave the parameters untouched.
    if (runnerSettings !is ProfilerRunnerSettings) return
    // When the executor has no async-profiler state, no agent is added.
    val settings: AsyncProfilerConfigurationStateBase = getProfilerConfigurationState(executor) ?: return
    doUpdateJavaParameters(configuration, settings, params)
  }

  protected abstract fun <T : RunConfigurationBase<*>> doUpdateJavaParameters(
    configuration: T, settings: AsyncProfilerConfigurationStateBase, params: JavaParameters)

  protected fun <T : RunConfigurationBase<*>> makeProfilerAgentParameters(
    configuration: T, settings: AsyncProfilerConfigurationStateBase
  ): JavaTargetDependentParameters {
    val agentPath = getNativeAgentPath(settings)
    // The agent configuration is named after the run configuration; its snapshot's dump file
    // becomes the agent's output file.
    val agentConfiguration = AgentConfiguration(agentPath, settings.createAgentOptions(), configuration.name, configuration.project)
    val dumpFile = agentConfiguration.resultSnapshot.dumpFile
    val args = agentConfiguration.options.agentArgs(false, dumpFile, agentConfiguration.logFile)
    val parameter = "-agentpath:${tryToHandleSpacesInAgentPath(agentPath)}=$args"
    LOG.info("target run configuration: '${configuration.name}', appended vm parameter: $parameter")

    // These user-data entries let other steps find the state and the agent configuration for this
    // run through the configuration.
    configuration.putUserData(profilerConfigurationStateKey, settings)
    configuration.putUserData(profilerParametersKey, agentConfiguration)
    // The result holds one fixed parameter; it takes effect only once the caller adds it to the
    // target's parameters.
    return JavaTargetDependentParameters().apply { addParameter { JavaTargetParameter.fixed(parameter) } }
  }

  override fun decorate(console: ConsoleView, configuration: RunConfigurationBase<*>, executor: Executor): ConsoleView {
    val baseConsole = super.decorate(console, configuration, executor)
    getProfilerConfigurationState<AsyncProfilerConfigurationStateBase>(executor) ?: return baseConsole
    // When the widget manager returns null, the already decorated console is kept.
    return JavaProfilerConsoleWidgetManager.getInstance(configuration.project).wrapConsole(configuration, console) ?: baseConsole
  }

  companion object {
    private val LOG = Logger.getInstance(AsyncProfilerConfigurationExtensionBase::class.java)
    /**
     * The key is shared by every subclass, so whichever subclass runs last overwrites the stored
     * agent configuration.
     */
    private val AGENT_CONFIGURATION_KEY = Key.create<AgentConfiguration>("async.profiler.agent.configuration")
  }
}
