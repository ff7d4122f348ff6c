package com.intellij.profiler.ultimate.welcome

import com.intellij.profiler.ultimate.JavaTargetProcess

/** Orders the process list by name, then pid. */
internal class ProcessNameComparator : Comparator<JavaTargetProcess> {
  /**
   * Names are compared without case; equal names fall back to the pid, so the order is
   * deterministic.
   */
  override fun compare(a: JavaTargetProcess, b: JavaTargetProcess): Int =
    compareValuesBy(a, b, { it.fullName.lowercase() }, { it.pid })
}
