package com.intellij.profiler.ultimate.hprof.ui.sunburst

import javax.swing.DefaultListSelectionModel

/** The sunburst's list selects nothing: a click navigates instead. */
class NoSelectionModel : DefaultListSelectionModel() {
  /**
   * Ignoring both calls keeps clicks from selecting any row.
   */
  override fun setSelectionInterval(index0: Int, index1: Int) = Unit
  override fun addSelectionInterval(index0: Int, index1: Int) = Unit
}
