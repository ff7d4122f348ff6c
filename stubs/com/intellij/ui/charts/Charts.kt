// Stand-in for the IntelliJ Platform: com.intellij.ui.charts, line charts that keep their datasets and draw them simply
// (grid lines, each dataset as a line with the area under it filled, then the overlays)
package com.intellij.ui.charts

import com.intellij.ui.JBColor
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.Paint
import java.awt.Point
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Path2D
import java.awt.geom.Point2D
import javax.swing.JComponent
import javax.swing.JPanel

data class Coordinates<X : Number, Y : Number>(val x: X, val y: Y) {
  companion object {
    @JvmStatic fun <X : Number, Y : Number> of(x: X, y: Y): Coordinates<X, Y> = Coordinates(x, y)
  }
}

infix fun <X : Number, Y : Number> X.to(y: Y): Coordinates<X, Y> = Coordinates(this, y)

abstract class Dataset<T> {
  var label: String? = null
  var lineColor: Paint = JBColor.foreground()
  var fillColor: Paint = Color(0, 0, 0, 0)
  open var data: Iterable<T> = ArrayList()

  fun add(vararg values: T) = addAll(values.asList())
  fun addAll(values: Collection<T>) {
    val list = data as? MutableList<T> ?: data.toMutableList().also { data = it }
    list.addAll(values)
  }
  fun clear() { data = ArrayList() }
}

abstract class LineDataset<X : Number, Y : Number> : Dataset<Coordinates<X, Y>>() {
  var modificationFirst = false
}

open class XYLineDataset<X : Number, Y : Number> : LineDataset<X, Y>()

/** Bounds of a chart; unset bounds are taken from the data. */
class MinMax<X : Number, Y : Number> {
  lateinit var xMin: X
  lateinit var xMax: X
  lateinit var yMin: Y
  lateinit var yMax: Y
  val xMinInitialized get() = this::xMin.isInitialized
  val xMaxInitialized get() = this::xMax.isInitialized
  val yMinInitialized get() = this::yMin.isInitialized
  val yMaxInitialized get() = this::yMax.isInitialized
  val isInitialized: Boolean get() = xMinInitialized && xMaxInitialized && yMinInitialized && yMaxInitialized
}

class ValueIterable<T : Number>(private val values: List<T>) : Iterable<T> by values

fun <T : Number> enumerator(vararg values: T): ValueIterable<T> = ValueIterable(values.toList())

class Grid<X : Number, Y : Number> {
  // Only horizontal lines at these y values are drawn here; the IDE's Grid also has xLines for
  // vertical lines.
  var yLines: Iterable<Y> = emptyList()
}

interface ChartComponent {
  fun paintComponent(g: Graphics2D)
}

/** Painted over a chart after its data. */
abstract class Overlay<T : ChartWrapper> : ChartComponent {
  lateinit var chart: T
  val mouseLocation: Point? get() = if (this::chart.isInitialized) chart.mouseLocation else null
}

abstract class ChartWrapper : ChartComponent {
  var width: Int = 0
  var height: Int = 0
  var margins = Insets(0, 0, 0, 0)
  var background: Color = JBColor.background()
  var mouseLocation: Point? = null
  var overlays: List<ChartComponent> = emptyList()
    set(value) {
      @Suppress("UNCHECKED_CAST")
      value.forEach { (it as? Overlay<ChartWrapper>)?.chart = this }
      field = value
    }

  val component: JComponent by lazy { createCenterPanel() }

  protected open fun createCenterPanel(): JComponent = object : JPanel() {
    init {
      preferredSize = Dimension(300, 120)
      minimumSize = Dimension(50, 50)
      val mouse = object : MouseAdapter() {
        override fun mouseMoved(e: MouseEvent) { mouseLocation = e.point; repaint() }
        override fun mouseExited(e: MouseEvent) { mouseLocation = null; repaint() }
      }
      addMouseListener(mouse)
      addMouseMotionListener(mouse)
    }
    override fun paintComponent(g: Graphics) {
      this@ChartWrapper.width = width
      this@ChartWrapper.height = height
      val g2 = g.create() as Graphics2D
      try {
        g2.color = this@ChartWrapper.background
        g2.fillRect(0, 0, width, height)
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        this@ChartWrapper.paintComponent(g2)
        overlays.forEach { it.paintComponent(g2) }
      }
      finally {
        g2.dispose()
      }
    }
  }
}

abstract class GridChartWrapper<X : Number, Y : Number> : ChartWrapper() {
  val ranges = MinMax<X, Y>()
  var grid = Grid<X, Y>()
  var gridColor: Color = JBColor.LIGHT_GRAY
  var borderPainted = false
}

abstract class LineChart<X : Number, Y : Number, D : LineDataset<X, Y>> : GridChartWrapper<X, Y>() {
  var datasets: List<D> = ArrayList()

  fun clear() = datasets.forEach { it.clear() }

  /** Adds a point to the first dataset. */
  fun add(x: X, y: Y) = datasets.first().add(Coordinates(x, y))

  @Suppress("UNCHECKED_CAST")
  fun <T> getDataset(label: String): T = datasets.first { it.label == label } as T

  /** The chart's bounds: the set [ranges], else the data's extremes. */
  fun findMinMax(): MinMax<X, Y> {
    val all = datasets.flatMap { it.data }
    val result = MinMax<X, Y>()
    (if (ranges.xMinInitialized) ranges.xMin else all.minByOrNull { it.x.toDouble() }?.x)?.let { result.xMin = it }
    (if (ranges.xMaxInitialized) ranges.xMax else all.maxByOrNull { it.x.toDouble() }?.x)?.let { result.xMax = it }
    (if (ranges.yMinInitialized) ranges.yMin else all.minByOrNull { it.y.toDouble() }?.y)?.let { result.yMin = it }
    (if (ranges.yMaxInitialized) ranges.yMax else all.maxByOrNull { it.y.toDouble() }?.y)?.let { result.yMax = it }
    return result
  }

  /** Where [value] is painted, for the bounds [xy]. */
  fun findLocation(xy: MinMax<X, Y>, value: Coordinates<X, Y>): Point2D.Double {
    val w = (width - margins.left - margins.right).toDouble()
    val h = (height - margins.top - margins.bottom).toDouble()
    val dx = (xy.xMax.toDouble() - xy.xMin.toDouble()).takeIf { it != 0.0 } ?: 1.0
    val dy = (xy.yMax.toDouble() - xy.yMin.toDouble()).takeIf { it != 0.0 } ?: 1.0
    return Point2D.Double(margins.left + (value.x.toDouble() - xy.xMin.toDouble()) / dx * w,
                          height - margins.bottom - (value.y.toDouble() - xy.yMin.toDouble()) / dy * h)
  }

  override fun paintComponent(g: Graphics2D) {
    val xy = findMinMax()
    if (!xy.isInitialized) return
    g.color = gridColor
    for (y in grid.yLines) {
      val p = findLocation(xy, Coordinates(xy.xMin, y))
      g.drawLine(margins.left, p.y.toInt(), width - margins.right, p.y.toInt())
    }
    if (borderPainted) g.drawRect(margins.left, margins.top, width - margins.left - margins.right - 1, height - margins.top - margins.bottom - 1)
    for (dataset in datasets) {
      val points = dataset.data.filter { it.x.toDouble() >= xy.xMin.toDouble() && it.x.toDouble() <= xy.xMax.toDouble() }.map { findLocation(xy, it) }
      if (points.isEmpty()) continue
      val line = Path2D.Double().apply { moveTo(points[0].x, points[0].y); points.drop(1).forEach { lineTo(it.x, it.y) } }
      val bottom = (height - margins.bottom).toDouble()
      val area = Path2D.Double(line).apply { lineTo(points.last().x, bottom); lineTo(points[0].x, bottom); closePath() }
      g.paint = dataset.fillColor
      g.fill(area)
      g.paint = dataset.lineColor
      g.stroke = BasicStroke(1.5f)
      g.draw(line)
    }
  }
}

open class XYLineChart<X : Number, Y : Number> : LineChart<X, Y, XYLineDataset<X, Y>>()

/** Collects the datasets of a chart being built. */
class XYDataHolder<X : Number, Y : Number>(val chart: XYLineChart<X, Y>)

fun <X : Number, Y : Number> lineChart(init: XYLineChart<X, Y>.() -> Unit): XYLineChart<X, Y> = XYLineChart<X, Y>().apply(init)

fun <X : Number, Y : Number> GridChartWrapper<X, Y>.ranges(init: MinMax<X, Y>.() -> Unit) = ranges.init()

fun <X : Number, Y : Number> GridChartWrapper<X, Y>.grid(init: Grid<X, Y>.() -> Unit) = grid.init()

fun <X : Number, Y : Number> XYLineChart<X, Y>.dataset(init: XYLineDataset<X, Y>.() -> Unit) {
  datasets = datasets + XYLineDataset<X, Y>().apply(init)
}

fun <X : Number, Y : Number> XYLineChart<X, Y>.datasets(init: XYDataHolder<X, Y>.() -> Unit) = XYDataHolder(this).init()

fun <X : Number, Y : Number> XYDataHolder<X, Y>.dataset(init: XYLineDataset<X, Y>.() -> Unit) = chart.dataset(init)
