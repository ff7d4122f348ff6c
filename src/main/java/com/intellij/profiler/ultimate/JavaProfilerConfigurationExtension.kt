/*
 * Base for run configuration extensions that start a Java profiler together with a run. Before
 * launch, the profiler parameters and configuration state must be stored as user data on the run
 * configuration under two keys. attachToProcess reads both keys, clears them, and passes them to
 * the subclass's attach only when both are present. updateJavaParameters throws a misconfiguration
 * error for any profiler run that reaches it. After start, openToolWindowAndReportStart logs the
 * recording, registers Java profiler processes with the console widget manager and opens a tool
 * window tab whose activation is held back once the user has stopped the process while its widget
 * remains.
 */
package com.intellij.profiler.ultimate

import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.RunConfigurationExtension
import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.process.ProcessHandler
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.profiler.DefaultProfilerExecutorGroup
import com.intellij.profiler.MisConfiguredException
import com.intellij.profiler.ProfilerToolWindowManager
import com.intellij.profiler.ToolWindowActivationProperties
import com.intellij.profiler.api.ProfilerProcess
import com.intellij.profiler.api.configurations.ProfilerConfigurationState
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.profiler.ultimate.widget.JavaProfilerConsoleWidgetManager

abstract class JavaProfilerConfigurationExtension<ProfilerParameters : Any> : RunConfigurationExtension() {

  /**
   * Each extension instance creates its own key, so state stored through one instance is read back
   * under that instance's key.
   */
  protected val profilerConfigurationStateKey = Key.create<ProfilerConfigurationState>("profiler.configuration.state")

  final override fun <T : RunConfigurationBase<*>> updateJavaParameters(configuration: T,
                                                                        params: JavaParameters,
                                                                        runnerSettings: RunnerSettings?) {
    // Runs without profiler runner settings are left unchanged; every run with them that reaches
    // this point throws CantDetectProfilerExecutorId.
    if (runnerSettings !is ProfilerRunnerSettings) return
    throw CantDetectProfilerExecutorId(configuration.project)
  }

  /**
   * The subclass stores its profiler parameters on the run configuration under this key;
   * attachToProcess reads the key and cleanUserData clears it.
   */
  protected abstract val profilerParametersKey: Key<ProfilerParameters>

  fun openToolWindowAndReportStart(profilerProcess: ProfilerProcess<*>,
                                   runConfiguration: RunConfigurationBase<*>) {
    // Usage is logged for every profiler process, Java or not; only Java processes go on to widget
    // registration and the tool window tab.
    ProfilerUsageTriggerCollector.logRecordingStarted(runConfiguration.project,
                                                      profilerProcess.profilerConfiguration.configurationTypeId,
                                                      runConfiguration.type.id)

    if (profilerProcess !is JavaProfilerProcess<*>) return

    // The attached balloon is shown only when registration with the widget manager returns false.
    val showProfilerAttachedBalloon = !JavaProfilerConsoleWidgetManager.getInstance(runConfiguration.project)
      .registerProfilerProcess(runConfiguration, profilerProcess)

    // shouldActivate is a lambda, so it is evaluated when activation is requested and sees the
    // process state at that moment rather than at start.
    val properties = ToolWindowActivationProperties(
      requestFocusInToolwindow = false,
      showBallon = showProfilerAttachedBalloon,
      shouldActivate = {
        // Do not activate the tool window on process termination request, if profiler widget still exists.
        !profilerProcessIsStoppedByUserAndProfilerWidgetExists(profilerProcess)
      }
    )

    ProfilerToolWindowManager.getInstance(runConfiguration.project)
      .addProfilerProcessTab(profilerProcess, properties)
  }

  /**
   * True only when a console widget still exists and either the target's exit code is judged a
   * user termination or the profiler was detached.
   */
  private fun profilerProcessIsStoppedByUserAndProfilerWidgetExists(profilerProcess: JavaProfilerProcess<*>) =
    profilerWidgetExists(profilerProcess) &&
    (isProcessLikelyTerminatedByUser(profilerProcess.targetProcessHandler.exitCode) || profilerProcess.isProfilerDetached)

  private fun profilerWidgetExists(profilerProcess: JavaProfilerProcess<*>) =
    JavaProfilerConsoleWidgetManager.getInstance(profilerProcess.project).findWidget(profilerProcess) != null

  @Throws(ExecutionException::class)
  protected abstract fun attachToProcess(profilerConfigurationState: ProfilerConfigurationState,
                                         profilerParameters: ProfilerParameters,
                                         runConfiguration: RunConfigurationBase<*>,
                                         handler: ProcessHandler)

  /**
   * Sealed as final so that subclasses implement only the four-argument variant, which receives
   * values already read from user data.
   */
  final override fun attachToProcess(configuration: RunConfigurationBase<*>,
                                     handler: ProcessHandler,
                                     runnerSettings: RunnerSettings?) {
    if (runnerSettings !is ProfilerRunnerSettings) return
    val profilerParameters = configuration.getUserData(profilerParametersKey)
    val profilerConfigurationState = configuration.getUserData(profilerConfigurationStateKey)
    // Both keys are cleared before dispatch, even when a value is missing and nothing is attached,
    // so values are not carried over to a later launch.
    cleanUserData(configuration)
    // If either value is missing, the run goes ahead without a profiler and without an error.
    when {
      profilerParameters == null -> Unit
      profilerConfigurationState == null -> Unit
      else -> attachToProcess(profilerConfigurationState, profilerParameters, configuration, handler)
    }
  }

  /**
   * A null configuration makes this a no-op; the method is open so subclasses can clear further
   * keys.
   */
  open fun cleanUserData(runConfigurationBase: RunConfigurationBase<*>?) {
    runConfigurationBase?.putUserData(profilerParametersKey, null)
    runConfigurationBase?.putUserData(profilerConfigurationStateKey, null)
  }

  /**
   * Looks up the settings registered for the executor's id in the default profiler executor group;
   * the result is null when the group, the settings or the state is missing, or when the state is
   * not a State.
   */
  protected inline fun <reified State : ProfilerConfigurationState> getConfigurationState(executor: Executor): State? =
    DefaultProfilerExecutorGroup.getInstance()
      ?.getRegisteredSettings(executor.id)
      ?.state as? State

  protected inline fun <reified State : ProfilerConfigurationState> getProfilerConfigurationState(executor: Executor): State? =
    getConfigurationState(executor)

  companion object {
    private class CantDetectProfilerExecutorId(project: Project) : MisConfiguredException(
      project,
      profilerMessage("profiler.exceptions.configurations.patch"),
      profilerMessage("profiler.exceptions.ask.report")) {
      /**
       * The fix offered for this error only opens a browser page for filing a report.
       */
      override fun fixAction(project: Project) {
        BrowserUtil.browse("https://tracker.example/newIssue?project=IDEA")
      }
    }
  }
}
