/*
 * Enumerates failures: current VM not found, not connectable, or unknown.
 */
package com.intellij.profiler.ultimate.widget

enum class CpuAndMemoryError {
  CANNOT_FIND_CURRENT_VM,

  CANNOT_CONNECT_TO_CURRENT_VM,

  UNKNOWN
}
