package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.hprof.api.MuiInstance

internal object ObjectRetainedSizeSelector : (MuiInstance) -> Long {
  override fun invoke(instance: MuiInstance): Long {
    return instance.retainedSize ?: 0L
  }
}
