package com.intellij.profiler.ultimate.hprof.ui

import javax.swing.JComponent

/** A tab of [MemoryViewTopLevelComponent]: a main view and the details beside it. */
interface MemoryViewComponentTab {
  fun getTabName(): String
  fun createCenterComponent(): JComponent
  fun createRightComponent(): JComponent

  /** A tab that the user can close. */
  interface Closable {
    val tabName: String
    fun createCenterComponent(): JComponent
    fun createRightComponent(): JComponent
    fun onClose()
  }
}
