/*
 * Function object that maps every MuiType to an empty instance list, whatever type is passed.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.hprof.api.MuiInstance
import com.intellij.profiler.ultimate.hprof.api.MuiType

internal object NoInstancesOfClass : (MuiType) -> List<MuiInstance> {
  override fun invoke(it: MuiType): List<MuiInstance> = emptyList()
}
