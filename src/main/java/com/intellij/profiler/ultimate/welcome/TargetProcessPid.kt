/*
 * Extracts a Java target process's pid as a plain function value.
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.profiler.ultimate.JavaTargetProcess

internal object TargetProcessPid : (JavaTargetProcess) -> Int {
  override fun invoke(process: JavaTargetProcess): Int = process.pid
}
