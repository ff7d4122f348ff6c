/*
 * Maps an instance to its shallow size, read directly from its instance size.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.hprof.api.MuiInstance

internal object ObjectShallowSizeSelector : (MuiInstance) -> Long {
  override fun invoke(it: MuiInstance): Long {
    return it.instanceSize
  }
}
