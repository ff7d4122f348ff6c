/*
 * Builds a process-tree row from a Java target process, flagging whether its pid is among the
 * given child pids, whether it equals the current process pid, and whether it counts as an IDE
 * process.
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.profiler.ultimate.JavaTargetProcess

internal class ProcessRowFactory(private val children: Set<Int>,
                                 private val currentProcessId: Int) : (JavaTargetProcess) -> MyProcess {
  override fun invoke(process: JavaTargetProcess): MyProcess =
    MyProcess(
      process,
      isStartedFromCurrentProcess = process.pid in children,
      isCurrentProcess = currentProcessId == process.pid,
      isIdeProcess = isIdeProcess(process)
    )
}
