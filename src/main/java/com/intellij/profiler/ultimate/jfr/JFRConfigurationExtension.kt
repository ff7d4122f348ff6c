/*
 * Adds JFR profiling to Java run configurations whose VM options may have to be rebuilt for a
 * target environment. doUpdateJavaParameters puts the recorder options into the launch's
 * target-dependent parameter list and remembers that list in myTargetParameters. attachToProcess
 * then wraps the started OS process in a profiler communicator, handing it
 * getTargetEnvironmentAndClearParameters as the way to reach that list's target environment, and
 * opens a JFRProfilerProcess in the tool window. For each launch, doUpdateJavaParameters has to
 * run before that getter is used, because the getter reads the list and then clears it.
 */
package com.intellij.profiler.ultimate.jfr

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
import com.intellij.profiler.ultimate.async.doCreateProfilerCommunicator
import com.intellij.profiler.ultimate.jfr.configuration.JFRConfigurationState

internal class JFRConfigurationExtension : JFRConfigurationExtensionBase() {
  /**
   * Adds a second condition to the base JFR check: the configuration must also implement
   * CommonJavaRunConfigurationParameters.
   */
  override fun isApplicableFor(configuration: RunConfigurationBase<*>): Boolean =
    super.isApplicableFor(configuration) && configuration is CommonJavaRunConfigurationParameters

  /**
   * The parameter list from the latest doUpdateJavaParameters call; it stays here until
   * getTargetEnvironmentAndClearParameters reads and clears it.
   */
  private var myTargetParameters: JavaTargetDependentParameters? = null

  override fun <T : RunConfigurationBase<*>> doUpdateJavaParameters(
    configuration: T, settings: JFRConfigurationState,
    params: JavaParameters
  ) {
    val profilerParameters = makeProfilerAgentParameters(configuration, settings, params)

    // The options go into the launch's own target-dependent list, not into local VM options as in
    // the base class, so the recording file path is resolved for the target environment.
    for (parameter in profilerParameters.asTargetParameters()) {
      params.targetDependentParameters.addParameter(parameter)
    }
    // Overwrites any list left by an earlier launch that was never attached.
    myTargetParameters = params.targetDependentParameters
  }

  override fun attachToProcess(
    profilerConfigurationState: ProfilerConfigurationState,
    profilerParameters: RecordingConfiguration,
    runConfiguration: RunConfigurationBase<*>,
    handler: ProcessHandler
  ) {
    if (handler is ExternalSystemProcessHandler) {
      // todo: examine why ExternalSystemProcessHandler could be passed and why it shouldn't be profiled
      return
    }

    // A handler that is neither an external-system handler nor an OSProcessHandler is logged as an
    // error and stops the launch with an ExecutionException.
    if (handler !is OSProcessHandler) {
      LOG.error("unexpected process handler: '$handler'")
      throw ExecutionException(profilerMessage("profiler.exception.cant.start"))
    }

    val profilerCommunicator = doCreateProfilerCommunicator(runConfiguration, handler, ::getTargetEnvironmentAndClearParameters)

    val project = runConfiguration.project
    // The start time is taken as wall-clock milliseconds at the moment of attaching.
    val profilerProcess = JFRProfilerProcess(project, profilerCommunicator, profilerConfigurationState, profilerParameters, System.currentTimeMillis())
    openToolWindowAndReportStart(profilerProcess, runConfiguration)
  }

  internal fun getTargetEnvironmentAndClearParameters(): TargetEnvironment? {
    if (myTargetParameters == null) {
      // myTargetParameters are set in 'doUpdateJavaParameters' and the current function may theoretically be called before
      LOG.error("targetParameters should not be null")
      return null
    }

    val targetEnvironment = myTargetParameters?.targetEnvironment
    // Clearing the field makes the value single-use: a second call with no new
    // doUpdateJavaParameters in between logs an error and returns null.
    myTargetParameters = null
    return targetEnvironment
  }

  companion object {
    private val LOG = Logger.getInstance(JFRConfigurationExtension::class.java)
  }
}
