/*
 * Maps an OS process handle to its pid, narrowed from Long to Int.
 */
package com.intellij.profiler.ultimate.welcome

internal object ProcessHandlePid : (ProcessHandle) -> Int {
  override fun invoke(handle: ProcessHandle): Int = handle.pid().toInt()
}
