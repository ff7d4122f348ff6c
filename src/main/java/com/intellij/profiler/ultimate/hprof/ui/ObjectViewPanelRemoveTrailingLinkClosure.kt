package com.intellij.profiler.ultimate.hprof.ui

internal object ObjectViewPanelRemoveTrailingLinkClosure : (Any?) -> Boolean {
  override fun invoke(it: Any?): Boolean = it is ObjectViewPanel.MyLink
}
