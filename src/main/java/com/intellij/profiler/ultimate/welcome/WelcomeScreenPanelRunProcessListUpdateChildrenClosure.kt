package com.intellij.profiler.ultimate.welcome

internal object WelcomeScreenPanelRunProcessListUpdateChildrenClosure : (ProcessHandle) -> Int {
  override fun invoke(handle: ProcessHandle): Int = handle.pid().toInt()
}
