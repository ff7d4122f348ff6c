/*
 * Builds the JVM options that start Java Flight Recorder and adds them to a Java launch that runs
 * with profiler runner settings. updateJavaParameters stops early unless the runner settings and a
 * JFR state for the executor are both present, then calls doUpdateJavaParameters; by default this
 * appends the options as local VM parameters, and subclasses may place them elsewhere.
 * makeProfilerAgentParameters creates the RecordingConfiguration, stores it and the settings on
 * the run configuration as user data, and returns target-dependent parameters in which the
 * recording file path is resolved and listed for download. decorate wraps the console with the
 * profiler widget when JFR settings apply.
 */
package com.intellij.profiler.ultimate.jfr

import com.intellij.execution.Executor
import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.configurations.JavaTargetDependentParameters
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.target.java.JavaTargetParameter
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.StringUtil
import com.intellij.profiler.ultimate.JavaProfilerConfigurationExtension
import com.intellij.profiler.ultimate.ProfilerRunnerSettings
import com.intellij.profiler.ultimate.jfr.configuration.JFRConfigurationState
import com.intellij.profiler.ultimate.jfr.configuration.JFRStarter
import com.intellij.profiler.ultimate.widget.JavaProfilerConsoleWidgetManager

@Suppress("UnstableApiUsage")
abstract class JFRConfigurationExtensionBase : JavaProfilerConfigurationExtension<RecordingConfiguration>() {
  override fun isApplicableFor(configuration: RunConfigurationBase<*>): Boolean =
    JFRStarter.isApplicable(configuration.project) && JFRStarter.canRun(configuration)

  /**
   * Declared final, so subclasses can change only doUpdateJavaParameters; a run without
   * ProfilerRunnerSettings or without a JFR state returns and leaves params unchanged.
   */
  final override fun <T : RunConfigurationBase<*>> updateJavaParameters(
    configuration: T, params: JavaParameters, runnerSettings: RunnerSettings?, executor: Executor
  ) {
    if (runnerSettings !is ProfilerRunnerSettings) {
      return
    }

    val profilerSettings: JFRConfigurationState = getProfilerConfigurationState(executor) ?: return
    doUpdateJavaParameters(configuration, profilerSettings, params)
  }

  protected open fun <T : RunConfigurationBase<*>> doUpdateJavaParameters(
    configuration: T, settings: JFRConfigurationState,
    params: JavaParameters
  ) {
    val profilerParameters = makeProfilerAgentParameters(configuration, settings, params)
    params.vmParametersList.addAll(profilerParameters.toLocalParameters())
  }

  protected fun <T : RunConfigurationBase<*>> makeProfilerAgentParameters(configuration: T,
                                                                          settings: JFRConfigurationState,
                                                                          params: JavaParameters): JavaTargetDependentParameters {
    // The recording takes the run configuration's name.
    val jfrConfiguration = RecordingConfiguration.create(configuration.name, project = configuration.project)
    val startParameters = jfrConfiguration.startCommand(settings.startSetting)

    // UnlockDiagnosticVMOptions comes before DebugNonSafepoints because HotSpot accepts diagnostic
    // flags only after unlocking; for example, start parameters name=x and filename=/tmp/a.jfr
    // become -XX:StartFlightRecording=name=x,filename=/tmp/a.jfr.
    val vmParameters = mutableListOf(
      UNLOCK_DIAGNOSTIC,
      DEBUG_NON_SAFEPOINTS,
      ENABLE_JFR_PARAMETER,
      "$START_JFR_PARAMETER=${startParameters.joinToString(",")}"
    )

    // Null or empty recorder options add nothing.
    if (!settings.flightRecorderOptions.isNullOrEmpty()) {
      vmParameters.add("$JFR_OPTIONS=${settings.flightRecorderOptions}")
    }

    LOG.info("target run configuration: '$configuration', target jdk: '${params.jdk}', appended vm parameters: $vmParameters")

    // putUserData replaces whatever an earlier launch of the same configuration stored under these
    // keys.
    configuration.putUserData(profilerConfigurationStateKey, settings)
    configuration.putUserData(profilerParametersKey, jfrConfiguration)

    val profilerParameters = JavaTargetDependentParameters()
    for (parameter in vmParameters) {
      profilerParameters.addParameter { toTargetParameter(parameter) }
    }

    return profilerParameters
  }

  /**
   * Turns every option except the start-recording one into a fixed value; for that option, it
   * moves the file path into a resolved segment.
   */
  private fun toTargetParameter(parameter: String): JavaTargetParameter {
    // This part of JFR parameters are needed for next copying to run configuration
    // target file location - target environment (local, WSL, docker), assigned arbitrary paths - local paths
    if (!parameter.startsWith("$START_JFR_PARAMETER")) {
      return JavaTargetParameter.fixed(parameter)
    }

    // Splits on commas and keeps only the pieces that begin with filename=; the first piece still
    // carries the -XX:StartFlightRecording= prefix, so a file name placed first never matches.
    val (fileNameParams, parameterParts) = parameter.split(",").partition { it.startsWith("filename=") }
    // If there is no filename piece, or more than one, the option is kept unchanged as one fixed
    // value.
    val fileNameParam = fileNameParams.singleOrNull() ?: return JavaTargetParameter.fixed(parameter)
    val localPath = fileNameParam
      .removePrefix("filename=")
      .let { StringUtil.unquoteString(it) }

    // For example, "...=name=x,filename=\"/tmp/a.jfr\"" becomes the fixed part "...=name=x", then
    // ,filename=" and the resolved /tmp/a.jfr, then a closing quote; the local path is also added
    // to downloadPaths.
    return JavaTargetParameter.Builder(downloadPaths = setOf(localPath))
      .fixed(parameterParts.joinToString(","))
      .fixed(",filename=\"")
      .resolved(localPath)
      .fixed("\"")
      .build()
  }

  /**
   * The widget wrapper is tried only when the executor has a JFR state; when there is none, or the
   * manager returns null, the console from super.decorate is used.
   */
  override fun decorate(console: ConsoleView, configuration: RunConfigurationBase<*>, executor: Executor): ConsoleView {
    val baseConsole = super.decorate(console, configuration, executor)
    getProfilerConfigurationState<JFRConfigurationState>(executor) ?: return baseConsole

    return JavaProfilerConsoleWidgetManager.getInstance(configuration.project).wrapConsole(configuration, console) ?: baseConsole
  }

  companion object {
    const val ENABLE_JFR_PARAMETER: String = "-XX:+FlightRecorder"
    const val START_JFR_PARAMETER: String = "-XX:StartFlightRecording"
    private const val JFR_OPTIONS: String = "-XX:FlightRecorderOptions"
    private const val UNLOCK_DIAGNOSTIC: String = "-XX:+UnlockDiagnosticVMOptions"
    private const val DEBUG_NON_SAFEPOINTS: String = "-XX:+DebugNonSafepoints"

    private val LOG = Logger.getInstance(JFRConfigurationExtensionBase::class.java)
    private val RECORDING_CONFIGURATION_KEY = Key.create<RecordingConfiguration>("jfr.recording.configuration")
  }

  /**
   * Every JFR extension stores and finds its RecordingConfiguration under this one shared key.
   */
  override val profilerParametersKey: Key<RecordingConfiguration> = RECORDING_CONFIGURATION_KEY
}
