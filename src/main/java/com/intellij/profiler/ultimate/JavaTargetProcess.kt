package com.intellij.profiler.ultimate

import com.intellij.execution.process.ProcessInfo
import com.intellij.profiler.ultimate.async.TargetProcessBase

/** A running local JVM as the process list finds it. [mainClass] is the main class or the jar, as jvmstat gives it. */
class JavaTargetProcess(
  val processInfo: ProcessInfo,
  val mainClass: String,
  val jvmArgs: String? = null,
  val jvmFlags: String? = null,
  val commandLine: String = processInfo.commandLine,
) : TargetProcessBase(processInfo.pid, mainClass.ifBlank { processInfo.executableName }) {

  override val shortName: String
    get() = if (fullName.endsWith(".jar")) fullName.substringAfterLast('/').substringAfterLast('\\') else fullName.substringAfterLast('.')

  val preserveFramePointer: Boolean
    get() = listOfNotNull(jvmArgs, jvmFlags).any { "-XX:+PreserveFramePointer" in it }

  override fun toString() = "JavaTargetProcess(pid=$pid, $fullName)"
}
