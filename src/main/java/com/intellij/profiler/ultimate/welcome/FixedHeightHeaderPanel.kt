/*
 * A transparent panel that keeps its natural preferred width but always reports the welcome screen
 * header height.
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.ui.components.panels.NonOpaquePanel

import java.awt.Dimension

class FixedHeightHeaderPanel : NonOpaquePanel() {
  override fun getPreferredSize(): Dimension = super.getPreferredSize().apply { height = WelcomeScreenPanel.HEADER_HEIGHT }
}
