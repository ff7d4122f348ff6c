package com.intellij.profiler.ultimate

import com.intellij.execution.CommonJavaRunConfigurationParameters
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.extensions.ExtensionPointName

/** Tells which run configurations a Java profiler can start (registered as `com.intellij.profiler.javaProfilerStarterExtension`). */
interface JavaProfilerStarterExtension {
  fun canRun(profile: RunProfile): Boolean

  /** Whether run configurations of this kind may run on non-local targets (Docker, WSL, ...). */
  val supportsNonLocalTarget: Boolean get() = true

  companion object {
    val EP_NAME = ExtensionPointName<JavaProfilerStarterExtension>("com.intellij.profiler.javaProfilerStarterExtension")
  }
}

/** Java run configurations (application, JUnit, ...): everything whose parameters are Java ones. */
class JavaRunConfigurationProfilerStarterExtension : JavaProfilerStarterExtension {
  override fun canRun(profile: RunProfile) = profile is RunConfigurationBase<*> && profile is CommonJavaRunConfigurationParameters
}
