// Stand-in for the IntelliJ Platform: ProgramRunner (plugin.xml's `programRunner`s), ExecutionEnvironment and its builder
package com.intellij.execution.runners

import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.configurations.ConfigurationInfoProvider
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.impl.DefaultJavaProgramRunner
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase

interface ProgramRunner<Settings : RunnerSettings> {
  fun getRunnerId(): String

  fun canRun(executorId: String, profile: RunProfile): Boolean

  fun createConfigurationData(settingsProvider: ConfigurationInfoProvider): Settings? = null

  @Throws(ExecutionException::class)
  fun execute(environment: ExecutionEnvironment)

  fun interface Callback {
    fun processStarted(descriptor: RunContentDescriptor?)
  }

  companion object {
    val PROGRAM_RUNNER_EP = ExtensionPointName<ProgramRunner<*>>("com.intellij.programRunner")
    private val defaultRunner = lazy { DefaultJavaProgramRunner() }

    /** The first of the registered runners, then the platform's DefaultJavaProgramRunner (for the Run executor), that can run [profile]. */
    @JvmStatic fun getRunner(executorId: String, profile: RunProfile): ProgramRunner<*>? =
      (PROGRAM_RUNNER_EP.extensionList + defaultRunner.value).firstOrNull { it.canRun(executorId, profile) }
  }
}

abstract class JvmPatchableProgramRunner<Settings : RunnerSettings> : ProgramRunner<Settings>

/** A configuration that the default (non-profiling) runners do not run. */
interface RunConfigurationWithSuppressedDefaultRunAction

/** What one run needs: the executor, the runner, the profile to run and the project. */
class ExecutionEnvironment(val executor: Executor, val runner: ProgramRunner<*>, val runProfile: RunProfile, val project: Project) :
  UserDataHolderBase() {
  var callback: ProgramRunner.Callback? = null
  /**
   * This stub makes the runner settings anew for each environment, from the runner alone. In the
   * IntelliJ Platform they come from the settings stored with the configuration for that runner.
   */
  val runnerSettings: RunnerSettings? = runner.createConfigurationData(object : ConfigurationInfoProvider {
    override val runner get() = this@ExecutionEnvironment.runner
    override val configuration get() = runProfile as? RunConfiguration
    override val runnerSettings: RunnerSettings? get() = null
  })

  val state: RunProfileState?
    @Throws(ExecutionException::class) get() = runProfile.getState(executor, this)

  override fun toString() = "ExecutionEnvironment(${runProfile.name}, ${executor.id}, ${runner.getRunnerId()})"
}

class ExecutionEnvironmentBuilder(private val project: Project, private var executor: Executor) {
  private var runProfile: RunProfile? = null
  private var runner: ProgramRunner<*>? = null

  fun runProfile(profile: RunProfile) = apply { runProfile = profile }
  fun runner(runner: ProgramRunner<*>) = apply { this.runner = runner }
  fun executor(executor: Executor) = apply { this.executor = executor }

  @Throws(ExecutionException::class)
  fun build(callback: ProgramRunner.Callback? = null): ExecutionEnvironment {
    val profile = runProfile ?: throw IllegalStateException("runProfile is not set")
    val runner = runner ?: ProgramRunner.getRunner(executor.id, profile)
                 ?: throw ExecutionException("No runner can run '${profile.name}' with the executor '${executor.id}'")
    return ExecutionEnvironment(executor, runner, profile, project).also { it.callback = callback }
  }

  /** Runs the profile: the runner starts its process and [callback] gets the run content (console) to show. */
  @Throws(ExecutionException::class)
  fun buildAndExecute(callback: ProgramRunner.Callback? = null) {
    val environment = build(callback)
    environment.runner.execute(environment)
  }

  companion object {
    @JvmStatic
    @Throws(ExecutionException::class)
    fun create(project: Project, executor: Executor, runProfile: RunProfile): ExecutionEnvironmentBuilder {
      if (ProgramRunner.getRunner(executor.id, runProfile) == null) throw ExecutionException("No runner can run '${runProfile.name}' with the executor '${executor.id}'")
      return ExecutionEnvironmentBuilder(project, executor).runProfile(runProfile)
    }
  }
}
