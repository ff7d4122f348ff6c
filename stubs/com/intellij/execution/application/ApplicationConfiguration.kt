// Stand-in for the IntelliJ Platform: the Java "Application" run configuration (main class + class path, VM options,
// program arguments, working directory, environment); the registered runConfigurationExtensions patch its JVM,
// process and console, as in IntelliJ
package com.intellij.execution.application

import com.intellij.execution.CommonJavaRunConfigurationParameters
import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.JavaRunConfigurationExtensionManager
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.JavaCommandLineState
import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.target.TargetEnvironmentAwareRunProfile
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project

object ApplicationConfigurationType : ConfigurationType {
  override val id: String get() = "Application"
  override val displayName: String get() = "Application"
  @JvmStatic fun getInstance() = this
  val factory = ConfigurationFactory(this)
}

open class ApplicationConfiguration(name: String?, project: Project) :
  RunConfigurationBase<Any>(project, ApplicationConfigurationType.factory, name), CommonJavaRunConfigurationParameters,
  TargetEnvironmentAwareRunProfile {
  var mainClassName: String? = null
  /** The class path to run [mainClassName] with, entries separated by File.pathSeparator (the stand-in has no modules). */
  var classPath: String = ""
  override var vmParameters: String? = null
  override var programParameters: String? = null
  override var workingDirectory: String? = null
  override var envs: MutableMap<String, String> = LinkedHashMap()
  override var isPassParentEnvs: Boolean = true
  override val runClass: String? get() = mainClassName

  constructor(name: String?, project: Project, mainClassName: String, classPath: String) : this(name, project) {
    this.mainClassName = mainClassName
    this.classPath = classPath
  }

  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState = JavaApplicationCommandLineState(this, environment)
}

open class JavaApplicationCommandLineState(val configuration: ApplicationConfiguration, environment: ExecutionEnvironment) :
  JavaCommandLineState(environment) {

  @Throws(ExecutionException::class)
  override fun createJavaParameters(): JavaParameters = JavaParameters().apply {
    mainClass = configuration.mainClassName ?: throw ExecutionException("No main class is specified for '${configuration.name}'")
    classPath.addAllFiles(configuration.classPath)
    vmParametersList.addParametersString(configuration.vmParameters)
    programParametersList.addParametersString(configuration.programParameters)
    workingDirectory = configuration.workingDirectory ?: configuration.project.basePath
    env = LinkedHashMap(configuration.envs)
    isPassParentEnvs = configuration.isPassParentEnvs
    JavaRunConfigurationExtensionManager.updateJavaParameters(configuration, this, runnerSettings, environment.executor)
  }

  @Throws(ExecutionException::class)
  override fun startProcess(): OSProcessHandler {
    val handler = super.startProcess()
    try {
      JavaRunConfigurationExtensionManager.attachExtensionsToProcess(configuration, handler, runnerSettings)
    }
    catch (e: Throwable) {
      handler.process.destroy()
      throw e
    }
    return handler
  }

  override fun createConsole(executor: Executor): ConsoleView =
    JavaRunConfigurationExtensionManager.decorateExecutionConsole(configuration, runnerSettings, super.createConsole(executor)!!, executor)
}
