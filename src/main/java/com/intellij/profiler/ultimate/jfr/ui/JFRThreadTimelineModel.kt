/*
 * Extends the thread timeline model so that intervals of hidden event groups are left out of both
 * the full and the fast interval paths. Visibility is looked up in the shared events model on
 * every call, so toggling a group needs no rebuild, only a repaint.
 */
package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.ui.threadview.ThreadTimelineModel
import com.intellij.profiler.ui.threadview.UIVisibleThreadInfo
import com.intellij.profiler.ui.timeline.ChartController
import com.intellij.profiler.ui.timeline.DefaultNode
import com.intellij.profiler.ui.timeline.TimelineModel
import kotlin.sequences.Sequence

class JFRThreadTimelineModel(
  private val eventsModel: JFRTimelineEventsModel,
  private val lightIntervals: Map<ThreadInfo, Map<JfrTimelineEventKind, Sequence<LightJfrTimelineEvent>>>,
  heavyIntervals: Map<UIVisibleThreadInfo, Iterable<HeavyJfrTimelineEvent>>,
  vararg charts: ChartController
) : ThreadTimelineModel<UIVisibleThreadInfo, JFRTimelineEvent>(
  heavyIntervals,
  *charts
) {
  override fun getIntervals(node: DefaultNode<UIVisibleThreadInfo>): Iterable<TimelineModel.TimelineInterval<JFRTimelineEvent>> =
    super.getIntervals(node).filter {
      // Null content, kind or group makes this expression null rather than false, so those
      // intervals are dropped along with the hidden ones.
      it.content?.kind?.group?.let(eventsModel::isHidden) == false
    }

  override fun getIntervalsFast(node: DefaultNode<UIVisibleThreadInfo>): Collection<Iterable<TimelineModel.TimelineInterval<JFRTimelineEvent>>> {
    val thread = node.data?.threadInfo ?: return emptyList()

    // getValue throws if the thread has no entry, and the sequence of each visible kind becomes
    // one list in the result.
    return lightIntervals.getValue(thread).filterNot {
      eventsModel.isHidden(it.key.group)
    }.values.map { it.toList() }
  }
}
