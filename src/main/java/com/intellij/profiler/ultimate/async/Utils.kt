/*
 * Helpers for launching the async profiler agent. They resolve the agent path, handle spaces in
 * paths, decide whether a run goes to a target or WSL, and pick the matching process communicator.
 * doCreateProfilerCommunicator depends on willRunOnTarget, which uses the WSL check when no target
 * name is set.
 */
package com.intellij.profiler.ultimate.async

import com.intellij.execution.JavaExecutionUtil
import com.intellij.execution.Platform
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.target.RunTargetsEnabled
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironmentAwareRunProfile
import com.intellij.execution.target.getEffectiveTargetName
import com.intellij.execution.wsl.WslPath
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.registry.Registry
import com.intellij.profiler.ultimate.NewProcessStartedOnTargetCommunicator
import com.intellij.profiler.ultimate.NewProcessStartedWithProfilerCommunicator
import com.intellij.profiler.ultimate.ProfilerProcessCommunicator
import com.intellij.profiler.ultimate.async.configurations.AsyncProfilerConfigurationStateBase
import com.intellij.profiler.ultimate.async.extractor.AsyncProfilerExtractor
import java.io.File
import org.openjdk.jmc.common.IMCFrame

/**
 * String forms of the JMC frame types, so they can be compared as text.
 */
val FRAME_TYPE_NATIVE = IMCFrame.Type.NATIVE.toString()
val FRAME_TYPE_CPP = IMCFrame.Type.CPP.toString()
val FRAME_TYPE_KERNEL = IMCFrame.Type.KERNEL.toString()

/**
 * DTrace is offered only on macOS, and only while the registry flag is on; the flag defaults to
 * false.
 */
fun dtraceProfilerAvailable() = SystemInfo.isMac && Registry.`is`("idea.profiler.jvm.dtrace", false)

fun getNativeAgentPath(settings: AsyncProfilerConfigurationStateBase, platform: Platform? = null): String {
  // A configured path is used unless it is null or empty; otherwise the extracted bundled agent
  // for the given platform is used.
  return settings.agentPath?.takeIf { it.isNotEmpty() } ?: AsyncProfilerExtractor.getNativeAgentPath(platform)
}

/**
 * The path is made absolute first; if the JDK helper returns null, that absolute path is returned
 * as is.
 */
fun tryToHandleSpacesInAgentPath(path: String): String = File(path).absolutePath.let {
  JavaExecutionUtil.handleSpacesInAgentPath(it, "asyncProfiler", null) ?: it
}

@JvmName("tryToHandleSpacesInAgentPathExt")
fun String.tryToHandleSpacesInAgentPath(): String = tryToHandleSpacesInAgentPath(this)

@Suppress("UnstableApiUsage")
fun willRunOnTarget(profile: RunProfile) = RunTargetsEnabled.get()
    && profile is TargetEnvironmentAwareRunProfile
    && (profile.getEffectiveTargetName() != null || isProjectUnderWsl(profile))

@JvmName("willRunOnTargetExt")
fun RunProfile.willRunOnTarget() = willRunOnTarget(this)

// It is heuristic method, not aiming to be 100% accurate.
private fun isProjectUnderWsl(runProfile: RunProfile): Boolean {
  val project = (runProfile as? RunConfigurationBase<*>)?.project
  val jdkPath = project?.let { ProjectRootManager.getInstance(it).projectSdk }?.homePath
  // A profile that is not a run configuration, or has no project, SDK or home path, gives false.
  return jdkPath?.takeIf { WslPath.isWslUncPath(it) } != null
}

fun doCreateProfilerCommunicator(
  runConfiguration: RunConfigurationBase<*>,
  handler: OSProcessHandler,
  targetEnvironmentProvider: () -> TargetEnvironment? = { null }
): ProfilerProcessCommunicator<*> {
  // Target runs get the target communicator, which takes the environment provider as a function;
  // by default that provider returns null.
  if (willRunOnTarget(runConfiguration)) {
    return NewProcessStartedOnTargetCommunicator(runConfiguration.name, targetEnvironmentProvider, handler)
  }
  return NewProcessStartedWithProfilerCommunicator(runConfiguration.name, handler)
}
