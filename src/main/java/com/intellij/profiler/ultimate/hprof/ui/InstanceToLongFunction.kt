/*
 * Wraps a Kotlin (MuiInstance) -> Long function as a Java ToLongFunction, passing each value
 * straight through.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.hprof.api.MuiInstance
import java.util.function.ToLongFunction

internal class InstanceToLongFunction(private val function: (MuiInstance) -> Long) : ToLongFunction<MuiInstance> {
  override fun applyAsLong(value: MuiInstance): Long = function(value)
}
