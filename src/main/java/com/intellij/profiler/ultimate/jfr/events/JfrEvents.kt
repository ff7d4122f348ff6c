package com.intellij.profiler.ultimate.jfr.events

import com.intellij.profiler.DummyCallTreeBuilder
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.ultimate.jfr.ui.JfrTimelineEventKind

/** What a builder made: call trees and the timelines of their samples. */
class JfrEvents(val samplingEvents: List<JfrSamplingEvents>, val timelineEvents: List<JfrTimelineEvents>)

/** The call tree of a [group]; [rawStacks] are the stacks kept for the data manager's listeners. */
class JfrSamplingEvents(val group: JfrEventGroup, val sampling: DummyCallTreeBuilder<BaseCallStackElement>, var rawStacks: List<Any?>?)

/** The samples of each thread on the timeline. */
class JfrTimelineEvents(val timelineEventKind: JfrTimelineEventKind, val timelineRepository: Map<out ThreadInfo, JfrThreadTimelineData>)

/** The samples of one thread: times relative to [pivot] (ms) and the call tree node of each sample's top frame. */
class JfrThreadTimelineData(val kind: JfrTimelineEventKind, val pivot: Long,
                            val timestamps: JfrThreadTimestampInfoStorage<CallTreeNode<BaseCallStackElement>>)
