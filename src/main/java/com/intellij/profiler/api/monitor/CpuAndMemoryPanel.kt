/*
 * Draws two live charts of a JVM given by pid: process CPU load and used heap. restart schedules a
 * once-a-second job on a single daemon thread. The job connects through JavaProcessMonitor when it
 * has no connection, reads a sample, and hands it to the EDT, which appends it to history and
 * repaints. A failed read closes the monitor, reports to the error handler on the EDT and stops
 * the job. dispose cancels the job and closes the monitor on the executor thread.
 */
package com.intellij.profiler.api.monitor

import com.intellij.openapi.Disposable
import com.intellij.profiler.profilerMessage
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridLayout
import java.awt.Polygon
import java.awt.RenderingHints
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities

/** Live CPU load and heap charts of a local JVM, read once a second through [JavaProcessMonitor]. */
class CpuAndMemoryPanel(private val pid: Int) : JPanel(GridLayout(2, 1)), Disposable {
  enum class Error { CANNOT_CONNECT, UNKNOWN }

  /** Shown time window in seconds; 0 or less shows the whole history. */
  var seconds: Int = 5 * 60
    set(value) {
      field = value
      repaint()
    }

  /**
   * Samples in arrival order, appended on the EDT and read while painting; clear empties it.
   */
  private val history = ArrayList<CpuAndMemoryInfo>()
  private var errorHandler: (Error, Throwable?) -> Unit = { _, _ -> }
  private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "CPU and Memory Monitor $pid").apply { isDaemon = true } }
  private var task: ScheduledFuture<*>? = null
  private var monitor: JavaProcessMonitor? = null // used on the executor thread only

  init {
    // The CPU chart's scale is fixed at 100: a load of 0.37 is plotted as 37 and titled " 37%".
    add(Chart(CpuMemoryChartColors.cpuChartBorderColor, CpuMemoryChartColors.cpuChartBackground, { 100.0 }, { it.processCpuLoad * 100 }) {
      profilerMessage("cpumemory.chart.cpu") + (history.lastOrNull()?.let { " %.0f%%".format(it.processCpuLoad * 100) } ?: "")
    })
    // The heap scale is the last sample's max heap when positive, else the largest used heap seen,
    // else 1. For example, with max -1 and used values 120 and 300, the scale is 300.
    add(Chart(CpuMemoryChartColors.memoryChartBorderColor, CpuMemoryChartColors.memoryChartBackground,
              { history.lastOrNull()?.heapMemoryMax?.takeIf { it > 0 }?.toDouble() ?: (history.maxOfOrNull { it.usedHeapMemory } ?: 1L).toDouble() },
              { it.usedHeapMemory.toDouble() }) {
      profilerMessage("cpumemory.chart.heap.memory") + (history.lastOrNull()?.let { " ${it.usedHeapMemory} / ${it.heapMemoryMax} MB" } ?: "")
    })
  }

  fun setErrorHandler(handler: (Error, Throwable?) -> Unit) {
    errorHandler = handler
  }

  fun clear() {
    history.clear()
    repaint()
  }

  /** (Re)starts reading the JVM once a second; a failure stops it and is reported to the error handler. */
  fun restart() {
    // Cancels a previous job without interrupting it, so a read in progress finishes; the charts
    // draw in active colors again.
    task?.cancel(false)
    isEnabled = true
    task = executor.scheduleAtFixedRate({
      val info = try {
        (monitor ?: JavaProcessMonitor.connect(pid).also { monitor = it }).readInfo()
      }
      catch (e: Throwable) {
        // Close errors are ignored; clearing monitor makes the next restart connect anew.
        runCatching { monitor?.close() }
        monitor = null
        // An IOException is reported as CANNOT_CONNECT, anything else as UNKNOWN.
        SwingUtilities.invokeLater { errorHandler(if (e is java.io.IOException) Error.CANNOT_CONNECT else Error.UNKNOWN, e) }
        throw e // stops the periodic task
      }
      SwingUtilities.invokeLater {
        history += info
        repaint()
      }
    }, 0, 1, TimeUnit.SECONDS)
  }

  override fun dispose() {
    task?.cancel(false)
    // The monitor is closed on the executor thread, which is the only thread that uses it, after
    // any queued read; shutdown still runs this close but accepts no further tasks.
    executor.execute { runCatching { monitor?.close() }; monitor = null }
    executor.shutdown()
  }

  private inner class Chart(
    private val line: Color, private val fill: Color,
    private val max: () -> Double, private val value: (CpuAndMemoryInfo) -> Double, private val title: () -> String,
  ) : JComponent() {
    override fun paintComponent(graphics: Graphics) {
      val g = graphics.create() as Graphics2D
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      val top = 20
      // Plot height below a 20 px title strip, with a 4 px bottom margin.
      val h = height - top - 4
      g.color = CpuMemoryChartColors.horizontalAxisColor
      for (i in 0..4) g.drawLine(0, top + h * i / 4, width, top + h * i / 4)
      val last = history.lastOrNull()
      if (last != null) {
        val end = last.msecond
        // With seconds = 300 and the last sample at 600000 ms, start is 300000 and older samples
        // are left out. shown always contains the last sample, so xs.first() and xs.last() exist.
        val start = if (seconds > 0) end - seconds * 1000L else history.first().msecond
        val shown = history.filter { it.msecond >= start }
        // At least 1 ms, so a single sample (start equal to end) does not divide by zero.
        val span = (end - start).coerceAtLeast(1).toDouble()
        val maxValue = max().coerceAtLeast(1.0)
        val xs = shown.map { ((it.msecond - start) / span * width).toInt() }
        // Screen y grows downward: with h = 100, a value of 50 on a scale of 100 gives top + 50,
        // and values above the scale are clamped to top.
        val ys = shown.map { top + h - (value(it) / maxValue * h).toInt().coerceIn(0, h) }
        // Closes the line down to the baseline at the last and first x, so the filled area lies
        // under the curve.
        val area = Polygon(xs.toIntArray(), ys.toIntArray(), xs.size).apply {
          addPoint(xs.last(), top + h)
          addPoint(xs.first(), top + h)
        }
        g.color = if (isEnabled) fill else CpuMemoryChartColors.cpuChartInactiveBackground
        g.fillPolygon(area)
        g.color = if (isEnabled) line else CpuMemoryChartColors.cpuChartInactiveBorderColor
        g.stroke = BasicStroke(1.5f)
        g.drawPolyline(xs.toIntArray(), ys.toIntArray(), xs.size)
      }
      g.color = CpuMemoryChartColors.chartSliderForeground
      g.drawString(title(), 4, 14)
      g.dispose()
    }

    /**
     * Charts follow the panel's enabled state, so painting picks active or inactive colors.
     */
    override fun isEnabled(): Boolean = this@CpuAndMemoryPanel.isEnabled
  }
}
