/*
 * Looks up the collected instances of a type in the given map; a type missing from the map throws
 * NullPointerException.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.hprof.api.MuiInstance
import com.intellij.profiler.ultimate.hprof.api.MuiType

internal class RootInstancesOfClass(
  private val objects: Map<out MuiType, List<MuiInstance>>
) : (MuiType) -> List<MuiInstance> {
  override fun invoke(it: MuiType): List<MuiInstance> {
    return objects[it]!!
  }
}
