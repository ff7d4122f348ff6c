package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.hprof.api.MuiType

internal object ClassHistogramPanelCreateRightComponentClassesClosure2x1x1 : (MuiType?) -> Boolean {
  override fun invoke(aClass: MuiType?): Boolean {
    return aClass != null
  }
}
