// Stand-in for the IntelliJ Platform: JavaParameters (a Java command line: JDK, VM options, class path, main class,
// program arguments, environment) and JavaTargetDependentParameters
package com.intellij.execution.configurations

import com.intellij.execution.target.LocalTargetEnvironment
import com.intellij.execution.target.LocalTargetEnvironmentRequest
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.java.JavaTargetParameter
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.PathsList
import java.io.File
import java.nio.charset.Charset

open class JavaParameters {
  /** The JDK to run (this JVM's by default). */
  var jdk: Sdk? = Sdk.current
  val vmParametersList = ParametersList()
  val programParametersList = ParametersList()
  val classPath = PathsList()
  var mainClass: String? = null
  var workingDirectory: String? = null
  var env: MutableMap<String, String> = LinkedHashMap()
  var isPassParentEnvs: Boolean = true
  var charset: Charset? = null
  /** Parameters that depend on where the JVM runs; locally they are added after [vmParametersList]. */
  val targetDependentParameters = JavaTargetDependentParameters()

  /** The java command line: `java <VM options> -classpath <class path> <main class> <program arguments>`. */
  fun toCommandLine(): GeneralCommandLine {
    val java = File(jdk?.homePath ?: System.getProperty("java.home"), "bin/" + if (SystemInfo.isWindows) "java.exe" else "java").path
    targetDependentParameters.targetEnvironment = LocalTargetEnvironment(LocalTargetEnvironmentRequest())
    return GeneralCommandLine(java).apply {
      addParameters(vmParametersList.list)
      addParameters(targetDependentParameters.toLocalParameters())
      if (!classPath.isEmpty) addParameters("-classpath", classPath.pathsString)
      mainClass?.let(::addParameter)
      addParameters(programParametersList.list)
      withWorkDirectory(workingDirectory)
      withEnvironment(env)
      withParentEnvironmentType(if (isPassParentEnvs) GeneralCommandLine.ParentEnvironmentType.CONSOLE else GeneralCommandLine.ParentEnvironmentType.NONE)
      this@JavaParameters.charset?.let(::withCharset)
    }
  }
}

class JavaTargetDependentParameters {
  private val parameters = ArrayList<(TargetEnvironmentRequest) -> JavaTargetParameter>()

  /** The environment the JVM was prepared in (set when the command line is made). */
  var targetEnvironment: TargetEnvironment? = null

  fun addParameter(parameter: (TargetEnvironmentRequest) -> JavaTargetParameter) { parameters.add(parameter) }

  fun asTargetParameters(): List<(TargetEnvironmentRequest) -> JavaTargetParameter> = parameters.toList()

  fun toLocalParameters(): List<String> = LocalTargetEnvironmentRequest().let { request -> parameters.map { it(request).toLocalParameter() } }
}
