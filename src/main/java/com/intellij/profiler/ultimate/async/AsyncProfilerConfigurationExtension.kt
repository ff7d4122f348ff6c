/*
 * Adds the async-profiler agent to Java run configurations and attaches a profiler session to the
 * launched process. doUpdateJavaParameters appends the agent parameters to the target-dependent
 * parameters and keeps a reference to them in a field. attachToProcess later passes a communicator
 * a callback that reads the target environment from that field and clears it. That field is the
 * only state shared between the two calls, so each launch needs its parameter update before its
 * attach.
 */
package com.intellij.profiler.ultimate.async

import com.intellij.execution.CommonJavaRunConfigurationParameters
import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.configurations.JavaTargetDependentParameters
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.target.TargetEnvironment
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemProcessHandler
import com.intellij.profiler.api.configurations.ProfilerConfigurationState
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.async.configurations.AsyncProfilerConfigurationStateBase

class AsyncProfilerConfigurationExtension : AsyncProfilerConfigurationExtensionBase() {
  /**
   * Written by doUpdateJavaParameters and reset to null when the attach callback reads it; a read
   * that finds null logs an error and yields no environment.
   */
  private var myTargetParameters: JavaTargetDependentParameters? = null

  companion object {
    private val LOG = Logger.getInstance(AsyncProfilerConfigurationExtension::class.java)
  }

  /**
   * Narrows the base check to configurations that expose common Java run parameters.
   */
  override fun isApplicableFor(configuration: RunConfigurationBase<*>): Boolean =
    super.isApplicableFor(configuration) && configuration is CommonJavaRunConfigurationParameters

  override fun <T : RunConfigurationBase<*>> doUpdateJavaParameters(
    configuration: T,
    settings: AsyncProfilerConfigurationStateBase,
    params: JavaParameters
  ) {
    makeProfilerAgentParameters(configuration, settings).asTargetParameters().forEach(params.targetDependentParameters::addParameter)
    myTargetParameters = params.targetDependentParameters
  }

  override fun attachToProcess(
    profilerConfigurationState: ProfilerConfigurationState,
    profilerParameters: AgentConfiguration,
    runConfiguration: RunConfigurationBase<*>,
    handler: ProcessHandler
  ) {
    // External-system handlers are skipped without attaching; only OS process handlers get a
    // session, and any other handler type raises an error.
    if (handler is ExternalSystemProcessHandler) return

    if (handler is OSProcessHandler) {
      // The environment lookup is passed as a lambda, so the field is read only when the
      // communicator calls it, not at this point.
      val communicator = doCreateProfilerCommunicator(runConfiguration, handler) { getTargetEnvironmentAndClearParameters() }
      val project = runConfiguration.project
      val profilerProcess = AsyncProfilerProcess(project, communicator, profilerConfigurationState, profilerParameters, System.currentTimeMillis())
      openToolWindowAndReportStart(profilerProcess, runConfiguration)
    }
    else {
      LOG.error("unexpected process handler: '$handler'")
      throw ExecutionException(profilerMessage("profiler.exception.cant.start"))
    }
  }

  private fun getTargetEnvironmentAndClearParameters(): TargetEnvironment? {
    if (myTargetParameters == null) {
      LOG.error("targetParameters should not be null")
      return null
    }
    val result = myTargetParameters?.targetEnvironment
    // Cleared so that a later attach cannot pick up the environment of an earlier launch.
    myTargetParameters = null
    return result
  }
}
