package com.intellij.profiler.ultimate.welcome

import java.awt.event.MouseEvent

internal object WelcomeScreenPanelMyProcessesTreeClosure4x1 : (MouseEvent) -> Boolean {
  override fun invoke(e: MouseEvent) = e.clickCount == 1
}
