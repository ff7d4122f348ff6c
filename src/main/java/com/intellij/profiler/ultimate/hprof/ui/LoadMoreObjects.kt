/*
 * Packages a load-more request for one type and object view panel as a no-argument callback
 * forwarding to the histogram panel.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.hprof.api.MuiType

internal class LoadMoreObjects<T : MuiType>(
  private val histogramPanel: ClassHistogramPanel<T, *>,
  private val panel: ObjectViewPanel<*, *>,
  private val type: T
) : () -> Unit {
  override fun invoke() {
    histogramPanel.loadMore(panel, type)
  }
}
