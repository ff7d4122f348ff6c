// Stand-in for the IntelliJ Platform: OSProcessUtil, ProcessInfo and the process list (from java.lang.ProcessHandle)
package com.intellij.execution.process

object OSProcessUtil {
  @JvmStatic fun getCurrentProcessId(): Int = ProcessHandle.current().pid().toInt()
}

class ProcessInfo(
  val pid: Int,
  val commandLine: String,
  val executableName: String,
  val args: String,
  val executablePath: String? = null,
  val user: String? = null,
) {
  val executableDisplayName: String get() = executableName.removeSuffix(".exe")
  val executableCannonicalPath: java.util.Optional<String> get() = java.util.Optional.ofNullable(executablePath)

  override fun toString() = "$pid ($commandLine)"
  override fun equals(other: Any?) = other is ProcessInfo && other.pid == pid && other.commandLine == commandLine
  override fun hashCode() = pid
}
