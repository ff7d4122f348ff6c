// Stand-in for the IntelliJ Platform: RunConfigurationExtension (plugin.xml's `runConfigurationExtension`s) and
// JavaRunConfigurationExtensionManager, which a Java run configuration asks to patch its JVM, process and console
package com.intellij.execution

import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.extensions.ExtensionPointName

abstract class RunConfigurationExtension {
  abstract fun isApplicableFor(configuration: RunConfigurationBase<*>): Boolean

  @Throws(ExecutionException::class)
  abstract fun <T : RunConfigurationBase<*>> updateJavaParameters(configuration: T, params: JavaParameters, runnerSettings: RunnerSettings?)

  @Throws(ExecutionException::class)
  open fun <T : RunConfigurationBase<*>> updateJavaParameters(configuration: T, params: JavaParameters, runnerSettings: RunnerSettings?, executor: Executor) =
    updateJavaParameters(configuration, params, runnerSettings)

  @Throws(ExecutionException::class)
  open fun attachToProcess(configuration: RunConfigurationBase<*>, handler: ProcessHandler, runnerSettings: RunnerSettings?) {}

  open fun decorate(console: ConsoleView, configuration: RunConfigurationBase<*>, executor: Executor): ConsoleView = console

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<RunConfigurationExtension>("com.intellij.runConfigurationExtension")
  }
}

object JavaRunConfigurationExtensionManager {
  @JvmStatic fun getInstance() = this

  private fun applicable(configuration: RunConfigurationBase<*>) = RunConfigurationExtension.EP_NAME.extensionList.filter { it.isApplicableFor(configuration) }

  @Throws(ExecutionException::class)
  fun updateJavaParameters(configuration: RunConfigurationBase<*>, params: JavaParameters, runnerSettings: RunnerSettings?, executor: Executor) =
    applicable(configuration).forEach { it.updateJavaParameters(configuration, params, runnerSettings, executor) }

  @Throws(ExecutionException::class)
  fun attachExtensionsToProcess(configuration: RunConfigurationBase<*>, handler: ProcessHandler, runnerSettings: RunnerSettings?) =
    applicable(configuration).forEach { it.attachToProcess(configuration, handler, runnerSettings) }

  fun decorateExecutionConsole(configuration: RunConfigurationBase<*>, runnerSettings: RunnerSettings?, console: ConsoleView, executor: Executor): ConsoleView =
    applicable(configuration).fold(console) { result, extension -> extension.decorate(result, configuration, executor) }
}
