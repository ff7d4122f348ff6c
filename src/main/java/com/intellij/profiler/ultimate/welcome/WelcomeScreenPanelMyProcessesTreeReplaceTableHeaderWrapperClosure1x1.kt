package com.intellij.profiler.ultimate.welcome

import com.intellij.ui.components.panels.NonOpaquePanel

import java.awt.Dimension

class WelcomeScreenPanelMyProcessesTreeReplaceTableHeaderWrapperClosure1x1 : NonOpaquePanel() {
  override fun getPreferredSize(): Dimension = super.getPreferredSize().apply { height = WelcomeScreenPanel.HEADER_HEIGHT }
}
