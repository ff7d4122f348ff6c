package com.intellij.profiler.ultimate.hprof.ui

internal class ClassHistogramPanelCreateRightComponentPanelClosure4x1x1x2(
  private val rootDisplayName: String
) : (String?) -> String? {
  override fun invoke(p: String?): String? {
    return parentOf(p!!, rootDisplayName)
  }
}
