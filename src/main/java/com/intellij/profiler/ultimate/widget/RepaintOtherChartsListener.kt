/*
 * When the mouse moves over, enters or leaves one chart, this repaints each other chart in the
 * list.
 */
package com.intellij.profiler.ultimate.widget

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent

class RepaintOtherChartsListener(private val charts: List<JComponent>) : MouseAdapter() {

  private fun repaintOtherCharts(e: MouseEvent) {
    for (chart in charts) {
      when {
        // The identity check skips only the exact component that sent the event.
        chart !== e.source -> chart.repaint()
      }
    }
  }

  override fun mouseMoved(e: MouseEvent) = repaintOtherCharts(e)
  override fun mouseEntered(e: MouseEvent) = repaintOtherCharts(e)
  override fun mouseExited(e: MouseEvent) = repaintOtherCharts(e)
}
