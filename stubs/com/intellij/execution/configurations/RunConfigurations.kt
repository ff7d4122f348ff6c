// Stand-in for the IntelliJ Platform: run profiles and configurations, their types and states (CommandLineState,
// JavaCommandLineState: a Java process started from JavaParameters)
package com.intellij.execution.configurations

import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.KillableProcessHandler
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessTerminatedListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import javax.swing.Icon

interface RunProfile {
  val name: String
  val icon: Icon? get() = null

  @Throws(ExecutionException::class)
  fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState?
}

interface ConfigurationType {
  val id: String
  val displayName: String
  val icon: Icon? get() = null
}

/**
 * Here the factory only holds its type; the platform's ConfigurationFactory also creates the
 * template configuration for its type.
 */
open class ConfigurationFactory(val type: ConfigurationType)

interface RunConfiguration : RunProfile {
  val project: Project
  val type: ConfigurationType
  val factory: ConfigurationFactory?
}

abstract class RunConfigurationBase<T>(override val project: Project, override val factory: ConfigurationFactory?, name: String?) :
  UserDataHolderBase(), RunConfiguration {
  override var name: String = name ?: ""
  override val type: ConfigurationType get() = factory!!.type

  override fun toString() = "${type.displayName}: $name"
}

/** Settings a program runner keeps for a configuration it runs. */
interface RunnerSettings

interface ConfigurationInfoProvider {
  val runner: ProgramRunner<*>
  val configuration: RunConfiguration?
  val runnerSettings: RunnerSettings?
}

interface RunProfileState {
  @Throws(ExecutionException::class)
  fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult?
}

/** Starts a process and shows it in a console attached to it. */
abstract class CommandLineState(val environment: ExecutionEnvironment) : RunProfileState {
  val runnerSettings: RunnerSettings? get() = environment.runnerSettings

  @Throws(ExecutionException::class)
  protected abstract fun startProcess(): ProcessHandler

  @Throws(ExecutionException::class)
  protected open fun createConsole(executor: Executor): ConsoleView? = ConsoleViewImpl(environment.project, false)

  @Throws(ExecutionException::class)
  override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult {
    val handler = startProcess()
    val console = createConsole(executor)
    console?.attachToProcess(handler)
    return DefaultExecutionResult(console, handler)
  }
}

/** Runs a JVM whose command line is made from [javaParameters]. */
abstract class JavaCommandLineState(environment: ExecutionEnvironment) : CommandLineState(environment) {
  private var params: JavaParameters? = null

  @Throws(ExecutionException::class)
  protected abstract fun createJavaParameters(): JavaParameters

  val javaParameters: JavaParameters
    @Throws(ExecutionException::class) get() = params ?: createJavaParameters().also { params = it }

  @Throws(ExecutionException::class)
  override fun startProcess(): OSProcessHandler = KillableProcessHandler(createCommandLine()).also { ProcessTerminatedListener.attach(it) }

  @Throws(ExecutionException::class)
  protected open fun createCommandLine(): GeneralCommandLine = javaParameters.toCommandLine()
}
