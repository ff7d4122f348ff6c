/*
 * Shows two live line charts for a local JVM, found by the profiler process's pid: CPU load as a
 * percentage and used heap in MiB. start() looks for the VM descriptor on a single-thread worker.
 * updateChart() then connects a JavaProcessMonitor, samples the OS and memory beans, adds the
 * points and re-arms a one-second alarm, so sampling runs as a loop for as long as samples
 * succeed. Each hover overlay adds itself to a shared list, so the chart under the mouse sets the
 * time at which the dots are drawn. cancel, restart and dispose stop the loop, and dispose closes
 * the monitor on the worker before disposing the worker.
 */
package com.intellij.profiler.ultimate.widget

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.text.StringUtil
import com.intellij.profiler.api.monitor.CpuAndMemoryInfo
import com.intellij.profiler.api.monitor.CpuMemoryChartColors
import com.intellij.profiler.api.monitor.JavaProcessMonitor
import com.intellij.profiler.ui.concurrency.EdtWorker
import com.intellij.profiler.ultimate.JavaProfilerProcess
import com.intellij.ui.ColorUtil
import com.intellij.ui.JBColor
import com.intellij.ui.charts.Coordinates
import com.intellij.ui.charts.Dataset
import com.intellij.ui.charts.LineChart
import com.intellij.ui.charts.LineDataset
import com.intellij.ui.charts.Overlay
import com.intellij.ui.charts.XYLineChart
import com.intellij.ui.charts.XYLineDataset
import com.intellij.ui.charts.dataset
import com.intellij.ui.charts.datasets
import com.intellij.ui.charts.grid
import com.intellij.ui.charts.lineChart
import com.intellij.ui.charts.ranges
import com.intellij.ui.charts.to
import com.intellij.ui.components.panels.OpaquePanel
import com.intellij.util.Alarm
import com.intellij.util.SingleAlarm
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import com.sun.tools.attach.VirtualMachine
import com.sun.tools.attach.VirtualMachineDescriptor
import java.awt.Color
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.Paint
import java.util.concurrent.TimeUnit
import javax.swing.BoxLayout
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * This is a reduced copy-paste of com.intellij.profiler.api.monitor.CpuAndMemoryPanel
 * with minor adjustments specific for the widget (i.e. VM may not exist at start, or cancellation without resetting the charts).
 *
 * The better solution (and it will eventually come to fruition) is enhanced DSL for live charts and support of custom charts (not only jvm-related) and data providers.
 */
@Deprecated(
  message = "This is a reduced copy-paste of com.intellij.profiler.api.monitor.CpuAndMemoryPanel " +
      "with minor adjustments specific for the widget (i.e. VM may not exist at start, or cancellation without resetting the charts). " +
      "The better solution (and it will eventually come to fruition) is enhanced DSL for live charts and " +
      "support of custom charts (not only jvm-related) and data providers.",
)
internal class JavaProfilerWidgetLiveChart(profilerProcess: JavaProfilerProcess<*>) : BorderLayoutPanel(), Disposable {
  /**
   * The constructor throws IllegalArgumentException when the profiler process has no local pid, so
   * every later lookup can compare against a plain Int.
   */
  private val processId: Int =
    profilerProcess.targetProcessIdOrNull ?: throw IllegalArgumentException("profilerProcess passed here should have local machine pid")

  /**
   * Called with CANNOT_FIND_CURRENT_VM when no listed VM matches the pid, and with
   * CANNOT_CONNECT_TO_CURRENT_VM when a sample fails.
   */
  var errorHandler: (CpuAndMemoryError, Throwable?) -> Unit = IgnoreChartErrors

  /**
   * Width of the visible time window: updateChartAxis sets xMin to now minus 300 * 1000 ms, which
   * shows the last five minutes; a negative value would instead pin xMin to the first data point.
   */
  private val seconds = 300

  /**
   * Null until a VM with the pid is found, either by start() or by the fallback lookup in
   * updateChart().
   */
  private var processDescriptor: VirtualMachineDescriptor? = null
  /**
   * Every ValueSliderWithDotPainter adds itself here on creation; findHoveredCoordinate scans this
   * list to see which chart has the mouse.
   */
  private val dotPainters = arrayListOf<ValueSliderWithDotPainter<*>>()
  /**
   * Read and replaced only inside edtWorker tasks; it is reconnected whenever the descriptor's pid
   * differs from the pid it holds.
   */
  private var javaProcessMonitor: JavaProcessMonitor? = null
  /**
   * A bounded pool of size one runs at most one lookup, sample or close task at a time.
   */
  private val edtWorker = EdtWorker(
    AppExecutorUtil.createBoundedApplicationPoolExecutor("Cpu and Memory Worker", 1)
  )

  /**
   * Bound to this Disposable; updateChart re-arms it after each successful sample, and cancel()
   * drops the pending request.
   */
  private val alarm = SingleAlarm({ updateChart() }, 1000, this, Alarm.ThreadToUse.POOLED_THREAD)

  private val chartInsets = Insets(0, 0, 25, 0)

  /**
   * Original dataset colors, captured in init before setEnabled(false) can overwrite them, and
   * restored by setEnabled(true).
   */
  private val lineColors = linkedMapOf<LineDataset<*, *>, Paint>()
  private val fillColors = linkedMapOf<LineDataset<*, *>, Paint>()
  /**
   * Colors used while disabled; when a dataset has no entry here, setEnabled falls back to dark
   * gray lines and a half-transparent gray fill.
   */
  internal val inactiveLineColors = linkedMapOf<LineDataset<*, *>, Paint>()
  internal val inactiveFillColors = linkedMapOf<LineDataset<*, *>, Paint>()

  private val cpu = lineChart {
    ranges(CpuPercentRange)
    grid(CpuGridLines)
    margins = chartInsets
    dataset(CpuDatasetSetup(this, this@JavaProfilerWidgetLiveChart))
    borderPainted = false
  }

  private val mem = lineChart {
    ranges.yMin = 0L
    margins = chartInsets
    grid(MemoryGridLines)
    datasets(UsedMemoryDatasetSetup(this, this@JavaProfilerWidgetLiveChart))
    borderPainted = false
  }

  init {
    addToCenter(OpaquePanel().apply {
      layout = BoxLayout(this, BoxLayout.Y_AXIS)

      add(cpu.component)
      add(mem.component)
    })

    // Both chart components get the same listener for motion and button events, so hovering one
    // chart also repaints the other and its overlay can draw the matching dot.
    val charts = listOf(cpu, mem).map { it.component }

    val repaintListener = RepaintOtherChartsListener(charts)
    charts.forEach {
      it.addMouseMotionListener(repaintListener)
      it.addMouseListener(repaintListener)
    }

    // The colors must be captured here, while the datasets still carry their setup colors.
    forEachDataset { chart, dataset ->
      lineColors[dataset] = dataset.lineColor
      fillColors[dataset] = dataset.fillColor
      chart.gridColor = CpuMemoryChartColors.horizontalAxisColor
    }
  }

  fun clear() {
    cpu.clear()
    mem.clear()
  }

  /**
   * Once the lookup task finishes, updateChart() either samples the found VM or lists the VMs
   * again and reports an error if none matches. When every attempt misses, the lookup sleeps 5 ×
   * 1000 ms in total first.
   */
  fun start() {
    edtWorker.updateAsync {
      // The target VM may not be visible yet, so the lookup is repeated a few times with a delay after each miss.
      for (i in 0 until PING_VMS_COUNT) {
        val descriptor = VirtualMachine.list().firstOrNull { it.id().toInt() == processId }
        if (descriptor != null) {
          processDescriptor = descriptor
        }
        else {
          TimeUnit.MILLISECONDS.sleep(PING_VMS_DELAY_MS)
        }
      }
    }.onSuccess {
      updateChart()
    }
  }

  /**
   * Only the pending alarm request is cancelled; the chosen strategy decides what happens to the
   * points already drawn.
   */
  fun cancel(terminationStrategy: ChartsTerminationStrategy = ChartsTerminationStrategy.CLEAR) {
    alarm.cancelAllRequests()

    when (terminationStrategy) {
      ChartsTerminationStrategy.NONE -> Unit
      ChartsTerminationStrategy.CLEAR -> clear()
      // This goes through the overridden setEnabled, which swaps in the inactive colors.
      ChartsTerminationStrategy.DISABLE -> isEnabled = false
    }
  }

  fun restart(terminationStrategy: ChartsTerminationStrategy = ChartsTerminationStrategy.CLEAR) {
    cancel(terminationStrategy)
    start()
  }

  override fun setEnabled(enabled: Boolean) {
    super.setEnabled(enabled)

    if (enabled) {
      forEachDataset { _, dataset ->
        dataset.lineColor = lineColors[dataset] ?: JBColor.GRAY
        dataset.fillColor = fillColors[dataset] ?: JBColor.GRAY
      }
    }
    else {
      forEachDataset { _, dataset ->
        dataset.lineColor = inactiveLineColors[dataset] ?: JBColor.DARK_GRAY
        dataset.fillColor = inactiveFillColors[dataset] ?: ColorUtil.withAlpha(JBColor.GRAY, 0.5)
      }
    }
  }

  /**
   * Visits every dataset of the CPU chart and then of the memory chart.
   */
  private fun forEachDataset(action: (XYLineChart<Long, *>, LineDataset<Long, *>) -> Unit) {
    forEachChart(ForEachDatasetInChart(action))
  }

  private fun forEachChart(action: (XYLineChart<Long, *>) -> Unit) {
    arrayOf(cpu, mem).forEach(action)
  }

  /**
   * With no descriptor, the VMs are listed on the worker and their string ids are compared with
   * the pid; a match stores the descriptor and calls this method again. With no match, the error
   * is reported and no alarm is armed, so nothing is sampled until start() runs again.
   */
  private fun updateChart() {
    val descriptor = processDescriptor ?: run {
      edtWorker.updateAsync {
        VirtualMachine.list()
      }.onSuccess { vms ->
        val pid = processId.toString()
        for (vmd in vms) {
          if (pid == vmd.id()) {
            processDescriptor = vmd
            updateChart()
            return@onSuccess
          }
        }

        errorHandler(CpuAndMemoryError.CANNOT_FIND_CURRENT_VM, null)
      }
      return
    }

    edtWorker.updateAsync { indicator ->
      val pid = descriptor.id().toInt()
      // On the first sample the monitor is null, so null != pid holds and a connection is opened.
      if (javaProcessMonitor?.pid != pid) {
        javaProcessMonitor?.close()
        javaProcessMonitor = JavaProcessMonitor.connect(pid)
      }

      val os = javaProcessMonitor!!.osBean

      val processCpuLoad = os.processCpuLoad
      val memory = javaProcessMonitor!!.memoryBean

      // Shifting right by 20 converts bytes to MiB, e.g. 536870912 bytes becomes 512.
      val usedHeapMemory = memory.heapMemoryUsage.used shr 20
      val heapMemoryMax = memory.heapMemoryUsage.max shr 20

      val msecond = System.currentTimeMillis()

      // Lets the worker drop this sample without delivering it if its indicator has been
      // cancelled.
      indicator.checkCanceled()

      CpuAndMemoryInfo(
        processCpuLoad, usedHeapMemory, heapMemoryMax,
        -1L, -1, -1, -1, msecond
      )
    }.onSuccess { info: CpuAndMemoryInfo ->
      updateChart(info)
      // Sampling continues only after a success: onError does not re-arm the alarm, so one failed
      // sample stops the loop.
      alarm.addRequest({ updateChart() }, 1000)
      repaint()
    }.onError { exp: Throwable ->
      errorHandler(CpuAndMemoryError.CANNOT_CONNECT_TO_CURRENT_VM, exp)
    }
  }

  /**
   * CPU load is a fraction scaled to percent, e.g. 0.25 becomes 25. The max(...) keeps xMax at
   * least 1 ms above xMin; with a 300-second window, xMin is now - 300000, so xMax is simply now.
   */
  private fun updateChart(info: CpuAndMemoryInfo) {
    val currentTime = info.msecond

    cpu.add(info.msecond, info.processCpuLoad * 100)
    cpu.updateChartAxis(currentTime)
    cpu.ranges.xMax = max(info.msecond, cpu.ranges.xMin + 1L)
    // The memory series is looked up by the dataset name "Used".
    val dataset = mem.getDataset<XYLineDataset<Long, Long>>("Used")
    dataset.add(info.msecond to info.usedHeapMemory.toLong())
    mem.updateChartAxis(currentTime)
    mem.ranges.yMax = info.heapMemoryMax
    mem.ranges.xMax = max(info.msecond, mem.ranges.xMin + 1L)
  }

  /**
   * For example, currentTime 1000000 gives xMin 700000. In the negative-window branch, the range
   * is left unchanged while the first dataset has no points.
   */
  private fun XYLineChart<Long, *>.updateChartAxis(currentTime: Long) {
    if (seconds > -1) {
      ranges.xMin = currentTime - seconds * 1000
    }
    else {
      ranges.xMin = datasets.firstOrNull()?.data?.firstOrNull()?.x ?: return
    }
  }

  /**
   * cancel() uses CLEAR, so the charts are emptied. The monitor is closed on the same worker as
   * the sampling tasks, and the worker is disposed only after that close succeeds.
   */
  override fun dispose() {
    cancel()

    edtWorker.updateAsync { javaProcessMonitor.also { javaProcessMonitor = null }?.close() }.onSuccess {
      Disposer.dispose(edtWorker)
    }
  }

  @NlsSafe
  fun getDisplayName(vmd: VirtualMachineDescriptor, maxLength: Int = 90, suffixLength: Int = 30): String {
    // Builds "pid displayName" and shortens it with an ellipsis to 90 characters, keeping the last
    // 30.
    return StringUtil.shortenTextWithEllipsis(String.format("%s %s", vmd.id(), vmd.displayName()), maxLength, suffixLength)
  }

  /**
   * VERTICAL_TOP draws a time label and a slider line from below that label to the chart bottom;
   * VERTICAL_BOTTOM draws the line between the top and bottom margins with no time label.
   */
  enum class ChartPosition {
    VERTICAL_TOP, VERTICAL_BOTTOM
  }

  inner class ValueSliderWithDotPainter<T : Number>(val data: Dataset<Coordinates<Long, T>>,
                                                            val postfix: String,
                                                            private val position: ChartPosition,
                                                            private val dotColor: Color,
                                                            private val dotBorderColor: Color,
                                                            private val digits: Int = 2) : Overlay<LineChart<Long, T, *>>() {
    init {
      dotPainters.add(this)
    }

    override fun paintComponent(g: Graphics2D) {
      // The coordinate comes from this painter's own data, but its time is taken from whichever
      // chart is hovered.
      findHoveredCoordinate()?.let { res ->
        val xy = chart.findMinMax()
        if (!xy.isInitialized) return
        val p = chart.findLocation(xy, res)

        // A negative digits value skips the labels and the slider line, so only the dot is drawn.
        if (digits >= 0) {
          g.color = JBColor.foreground()
          // With digits 2, a y of 12.345 is printed as "12.35" followed by the postfix.
          val text = "%.${digits}f${postfix}".format(res.y.toDouble())
          val fontMetrics = g.fontMetrics
          val bounds = fontMetrics.getStringBounds(text, null)
          g.color = CpuMemoryChartColors.chartSliderForeground
          // The label's baseline is max(p.y - textHeight, textHeight + 30), so with p.y 20 and
          // height 15 it lands at 45 instead of near the top edge.
          g.drawString(text, p.x.roundToInt() - bounds.width.toInt() / 2, max(p.y.roundToInt() - bounds.height.toInt(), bounds.height.toInt() + 30))

          val tm = time(res.x)
          val bounds2 = fontMetrics.getStringBounds(tm, null)
          if (position == ChartPosition.VERTICAL_TOP) {
            g.drawString(tm, p.x.roundToInt() - bounds2.width.toInt() / 2, chart.margins.top + bounds2.height.toInt())
          }

          g.paint = CpuMemoryChartColors.chartSliderLineColor

          when (position) {
            ChartPosition.VERTICAL_TOP -> {
              g.drawLine(p.x.roundToInt(), chart.margins.top + bounds2.height.toInt() + 5, p.x.roundToInt(), chart.height)
            }
            ChartPosition.VERTICAL_BOTTOM -> {
              g.drawLine(p.x.roundToInt(), chart.margins.top, p.x.roundToInt(), chart.height - chart.margins.bottom)
            }
          }
        }

        // Each dot is an 8×8 oval centered on the point, with its border drawn first and then
        // filled.
        val radius = 4

        g.paint = dotBorderColor
        g.drawOval(p.x.roundToInt() - radius, p.y.roundToInt() - radius, radius * 2, radius * 2)
        g.paint = dotColor
        g.fillOval(p.x.roundToInt() - radius, p.y.roundToInt() - radius, radius * 2, radius * 2)
      }
    }

    /**
     * Example: with zero side margins and width 400, mouse x 100 gives rat 0.25; a range of
     * 0..300000 then gives 75000, and the first point with x strictly above 75000 is returned.
     * Returns null when no painter has the mouse, when the range is not yet known, when the mouse
     * is outside the plot width, or when no point lies after that time.
     */
    private fun findHoveredCoordinate(): Coordinates<Long, T>? {
      val hoveredPainter = dotPainters.firstOrNull { painter -> painter.mouseLocation != null }
      val mouseLocation = hoveredPainter?.mouseLocation ?: return null

      val hoveredChart = hoveredPainter.chart

      val xy = hoveredChart.findMinMax().takeIf { it.isInitialized } ?: return null

      return if (hoveredChart.margins.left <= mouseLocation.x && mouseLocation.x <= (hoveredChart.width - hoveredChart.margins.right)) {
        val x: Int = (mouseLocation.x - hoveredChart.margins.left)
        val rat = x * 1.0 / (hoveredChart.width - (hoveredChart.margins.left + hoveredChart.margins.right))
        val value = ((xy.xMax - xy.xMin) * rat).roundToLong() + xy.xMin
        data.data.firstOrNull { coord -> coord.x > value }
      }
      else
        null
    }
  }

  /**
   * Formats epoch milliseconds as HH:MM:SS in the default time zone.
   */
  private fun time(v: Long) = "%1\$tH:%1\$tM:%1\$tS".format(v)

  enum class ChartsTerminationStrategy {
    /** Chart stays as is */
    NONE,

    /** Clear current chart data (i.e. remove all data points) */
    CLEAR,

    /** Disable chart (datasets are painted with inactive colors) */
    DISABLE,
  }

  companion object {
    // Number of attempts to find the target VM descriptor:
    private const val PING_VMS_COUNT = 5
    // Number of milliseconds between each attempt:
    private const val PING_VMS_DELAY_MS = 1000L
  }
}
