package com.intellij.profiler.ui.timeline

import com.intellij.ui.charts.Coordinates
import com.intellij.ui.charts.XYLineDataset
import javax.swing.JComponent

/** Rows of a timeline ([root] and its children, e.g. threads) with the intervals (events) of each row, and charts over the same time. */
interface TimelineModel<N, E> {
  /** An event of a row, from [start] to [end] (ms). */
  interface TimelineInterval<out E> {
    val start: Long
    val end: Long
    val content: E?
  }

  val root: N
  val charts: List<ChartController>
  fun getChildren(node: N): List<N>
  fun getIntervals(node: N): Iterable<TimelineInterval<E>>
  /** The intervals of the row in a form that is quicker to go over (several sequences). */
  fun getIntervalsFast(node: N): Collection<Iterable<TimelineInterval<E>>> = listOf(getIntervals(node))
}

/** A tree node of a timeline holding [data] (e.g. a thread). */
open class DefaultNode<T>(val data: T?) {
  override fun toString(): String = data?.toString() ?: ""
}

/** Labels the points of a timeline chart. */
interface TimelineChartLabeler {
  val showPinpointToNearestCoordinate: Boolean
  fun createLabel(coordinates: Coordinates<Long, Double>): String?
}

/** A chart drawn over the timeline: its points, the way its dataset is styled and how its points are labelled. */
class ChartController(
  val data: Iterable<Coordinates<Long, Double>>,
  val customize: (XYLineDataset<Long, Double>) -> Unit,
  val labeler: TimelineChartLabeler,
)

/** What a timeline shows for the event selected in it. */
interface TimelineEventUIContentProvider<N, E, C : JComponent> {
  val expandableButtonText: String
  val collapseButtonTooltipText: String
  fun createUIContent(): C
  fun getPanel(uiContent: C): JComponent
  fun updateComponent(eventContent: E?, uiContent: C)
  fun getHeaderText(treeComponent: N?, event: TimelineModel.TimelineInterval<E>?, timePassedMs: Long): String
}

/** How the events of a timeline row are painted: [color] of each event; [treeComponent] gives the rows' component. */
class TimelineRenderer<N, E>(val treeComponent: (TimelinePanel<N, *>) -> JComponent, val color: (E) -> java.awt.Color)
