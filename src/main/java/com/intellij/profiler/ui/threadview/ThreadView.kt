package com.intellij.profiler.ui.threadview

import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.ui.timeline.ChartController
import com.intellij.profiler.ui.timeline.DefaultNode
import com.intellij.profiler.ui.timeline.TimelineModel
import com.intellij.profiler.ui.timeline.TimelinePanel
import com.intellij.profiler.ui.timeline.TimelineRenderer
import java.awt.Color
import javax.swing.JComponent

/** A thread as the thread views show it. */
data class UIVisibleThreadInfo(val threadInfo: ThreadInfo) {
  override fun toString(): String = threadInfo.name
}

fun ThreadInfo.asUIThread(): UIVisibleThreadInfo = UIVisibleThreadInfo(this)

/** Timeline with a row per thread ([intervals]' keys, in their order) under an empty root. */
open class ThreadTimelineModel<T, E>(
  private val intervals: Map<T, Iterable<TimelineModel.TimelineInterval<E>>>,
  vararg charts: ChartController,
) : TimelineModel<DefaultNode<T>, E> {
  override val root: DefaultNode<T> = DefaultNode(null)
  private val rows = intervals.keys.map { DefaultNode(it) }
  override val charts: List<ChartController> = charts.toList()

  override fun getChildren(node: DefaultNode<T>): List<DefaultNode<T>> = if (node === root) rows else emptyList()

  override fun getIntervals(node: DefaultNode<T>): Iterable<TimelineModel.TimelineInterval<E>> = intervals[node.data] ?: emptyList()
}

/** Renders the thread rows of a timeline; [threads] are the threads that have events. */
class ThreadInfoRenderer(val threads: Set<UIVisibleThreadInfo>) {
  fun <E> timelineCellRenderer(
    treeComponent: (TimelinePanel<DefaultNode<UIVisibleThreadInfo>, *>) -> JComponent,
    color: (E) -> Color,
  ): TimelineRenderer<DefaultNode<UIVisibleThreadInfo>, E> = TimelineRenderer(treeComponent, color)
}
