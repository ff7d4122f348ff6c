package com.intellij.profiler.ultimate.jfr

import com.intellij.profiler.ultimate.jfr.events.JfrEvent

/** Groups the sinks of a recording by the event they count. */
internal class SinksByEvent(
  private val sinks: List<JFRFileParser.ProfilerDataBuilder.LimitingEventSink>) : Grouping<JFRFileParser.ProfilerDataBuilder.LimitingEventSink, JfrEvent> {
  override fun sourceIterator() = sinks.iterator()
  /**
   * Sinks that share an event fall into the same group, keyed by that event.
   */
  override fun keyOf(element: JFRFileParser.ProfilerDataBuilder.LimitingEventSink): JfrEvent = element.event
}
