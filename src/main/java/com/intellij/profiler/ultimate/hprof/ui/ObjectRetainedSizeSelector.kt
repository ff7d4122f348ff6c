package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.hprof.api.MuiInstance

internal object ObjectRetainedSizeSelector : (MuiInstance) -> Long {
  override fun invoke(o: MuiInstance): Long {
    return o.retainedSize ?: 0L
  }
}
