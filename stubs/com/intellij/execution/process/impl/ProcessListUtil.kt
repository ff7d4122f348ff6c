// Stand-in for the IntelliJ Platform: ProcessListUtil, the processes of this machine (from java.lang.ProcessHandle)
package com.intellij.execution.process.impl

import com.intellij.execution.process.ProcessInfo
import java.io.File

object ProcessListUtil {
  @JvmStatic
  fun getProcessList(): Array<ProcessInfo> = ProcessHandle.allProcesses().map { handle ->
    val info = handle.info()
    val command = info.command().orElse("")
    val args = info.arguments().map { it.joinToString(" ") }.orElse("")
    val commandLine = info.commandLine().orElse(command)
    val exeName = File(command.ifEmpty { commandLine.substringBefore(' ') }).name
    ProcessInfo(handle.pid().toInt(), commandLine, exeName, args, command.ifEmpty { null }, info.user().orElse(null))
  }.toList().toTypedArray()
}
