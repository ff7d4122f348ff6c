/*
 * Wraps JMC's sink factory for each event type the recording declares. The sink from subFactory is
 * wrapped in one of three ways: in a limiting sink when the type maps to a JfrEvent, in detector
 * sinks for a few setting, recording and system-property types, or not at all. Limiting sinks are
 * also kept in the data builder's limitingSinks list.
 */
package com.intellij.profiler.ultimate.jfr

import com.intellij.profiler.ultimate.jfr.events.JfrEvent
import org.openjdk.jmc.flightrecorder.JfrAttributes
import org.openjdk.jmc.flightrecorder.parser.IEventSink
import org.openjdk.jmc.flightrecorder.parser.IEventSinkFactory
import org.openjdk.jmc.flightrecorder.parser.ValueField

/** Sends the profiling events to the data builder and reads the recording's settings, JVM vendor and start on the way. */
internal class ProfilerEventSinkFactory(private val subFactory: IEventSinkFactory,
                                        private val dataBuilder: JFRFileParser.ProfilerDataBuilder) : IEventSinkFactory {
  override fun create(identifier: String, label: String?, category: Array<out String>?, description: String?,
                      dataStructure: List<ValueField>): IEventSink {
    // The underlying sink is created first for every type, so each wrapper forwards to it.
    val sink = subFactory.create(identifier, label, category, description, dataStructure)
    // For profiling events, the builder gets the field layout before any values arrive, so its
    // accessors find the right indices.
    JfrEvent.fromIdentifier(identifier)?.let { event ->
      // the sampled thread of async-profiler's wall-clock samples is read as the event's thread
      dataBuilder.builder.setDataStructure(event, dataStructure.map { if (it.identifier == "sampledThread") ValueField(JfrAttributes.EVENT_THREAD) else it })
      // Returning here means profiling event types never get a detector sink.
      return dataBuilder.LimitingEventSink(event, sink).also { dataBuilder.limitingSinks.add(it) }
    }
    return with(dataBuilder) {
      // jdk.ActiveSetting and jdk.ActiveRecording each get two chained wrappers, and the inner one
      // forwards to sink.
      when (identifier) {
        "jdk.ActiveSetting" -> NoCStackDetectorSink(WallClockIntervalDetectorSink(sink, dataStructure), dataStructure)
        "jdk.ActiveRecording" -> RecordingStartSink(WinAsyncDetectorSink(sink, dataStructure), dataStructure)
        "jdk.InitialSystemProperty" -> JetBrainsRuntimeVendorDetectorSink(sink, dataStructure)
        "profiler.Windows.NativeSymbols.Info" -> JetBrainsRuntimeWindowsNativeSymbolsSink(sink, dataStructure)
        else -> sink
      }
    }
  }

  /**
   * Flushing is passed straight to the underlying factory.
   */
  override fun flush() = subFactory.flush()
}
