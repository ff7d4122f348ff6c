// Stand-in for the IntelliJ Platform: run targets; only the local machine is a target here
package com.intellij.execution.target

import com.intellij.execution.configurations.RunProfile

interface TargetEnvironmentRequest

class LocalTargetEnvironmentRequest : TargetEnvironmentRequest

abstract class TargetEnvironment(val request: TargetEnvironmentRequest)

/** The local machine: files are where they are, nothing to upload or download. */
class LocalTargetEnvironment(request: LocalTargetEnvironmentRequest) : TargetEnvironment(request)

interface TargetEnvironmentAwareRunProfile : RunProfile {
  /** The name of the target this profile runs on; null is the local machine. */
  val defaultTargetName: String? get() = null
}

fun TargetEnvironmentAwareRunProfile.getEffectiveTargetName(): String? = defaultTargetName

object RunTargetsEnabled {
  @JvmStatic fun get(): Boolean = true
}
