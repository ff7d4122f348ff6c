/*
 * Runs the bundled jattach executable to load a native agent into a running JVM and reduces the
 * outcome to an AttachResult. attachAgentUsingNativeJattach produces the result.
 * tryCreateException maps each failure kind to a Throwable, and throwIfFailed throws that
 * Throwable.
 */
package com.intellij.profiler.ultimate

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.profiler.api.AttachCanceledException
import com.intellij.profiler.api.AttachableTargetProcess
import com.intellij.profiler.api.attachFailedCantGrubPid
import com.intellij.profiler.api.attachFailedTimeout
import com.intellij.profiler.ultimate.async.extractor.AsyncProfilerExtractor

private val LOG = Logger.getInstance("#com.intellij.profiler.ultimate.NativeAgentAttach")

fun attachAgentUsingNativeJattach(targetPid: Int, agentPath: String, agentOptions: String,
                                  timeout: Int, indicator: ProgressIndicator? = null) : AttachResult {

  // Stderr is merged into stdout, so any error text jattach prints ends up in output.stdout and
  // can reach AttachFailed.
  val jattachCmd: GeneralCommandLine = GeneralCommandLine(
    AsyncProfilerExtractor.getJattachPath(),
    targetPid.toString(),
    "load",
    agentPath,
    "true",
    agentOptions
  ).withRedirectErrorStream(true)

  val handler = CapturingProcessHandler(jattachCmd)
  val output : ProcessOutput = if (indicator != null) {
    // If the indicator-driven run returns null, the process is run again without the indicator,
    // under the same timeout.
    handler.runProcessWithProgressIndicator(indicator, timeout, true) ?: handler.runProcess(timeout, true)
  }
  else {
    handler.runProcess(timeout, true)
  }

  // Cancellation is checked before the exit code, so a cancelled run is reported as Canceled even
  // if it exited with 0.
  if (output.isCancelled) {
    return Canceled
  }
  if (output.exitCode == 0) {
    return Success
  }
  if (output.isTimeout) {
    return TimeOut
  }

  // only the first line of the output is matched below
  val jattachOutput = output.stdout.trimEnd('\n')
  // For output "Process 1234 not found\nmore", only the first line is tested. The regex must match
  // that whole line, so "Process 1234 not found." with a period falls through to AttachFailed.
  val firstLineOfJattachOutput = jattachOutput.substringBefore('\n')
  if (firstLineOfJattachOutput.matches(Regex("Process \\d+ not found"))) {
    return NoSuchProcess
  }
  return AttachFailed(jattachOutput)
}


/**
 * Success and any other result kind map to null, meaning there is nothing to throw.
 */
fun AttachResult.tryCreateException(target: AttachableTargetProcess) : Throwable? {
  return when (this) {
    is Canceled -> AttachCanceledException
    is TimeOut -> attachFailedTimeout(target)
    is NoSuchProcess -> attachFailedCantGrubPid(target)
    is AttachFailed -> RuntimeException(message)
    else -> null
  }
}


fun AttachResult.throwIfFailed(target: AttachableTargetProcess) {
  val e = tryCreateException(target)
  if (e != null) {
    throw e
  }
}
