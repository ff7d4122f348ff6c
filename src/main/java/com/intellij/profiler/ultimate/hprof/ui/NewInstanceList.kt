/*
 * Creates an empty mutable instance list for a type without reading the type, returning a separate
 * list on each call.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.hprof.api.MuiInstance
import com.intellij.profiler.ultimate.hprof.api.MuiType

internal object NewInstanceList : (MuiType) -> MutableList<MuiInstance> {
  override fun invoke(it: MuiType): MutableList<MuiInstance> {
    return ArrayList()
  }
}
