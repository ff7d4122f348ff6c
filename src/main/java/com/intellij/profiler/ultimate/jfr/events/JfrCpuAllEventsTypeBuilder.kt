/*
 * Sorts CPU sample events into three sampling builders and builds either plain CPU samples or
 * running plus sleeping wall-clock data. Execution and wall-clock samples go to the running or
 * old-sleeping builder according to their "state" field, while profiler.WallClockSleeping events
 * go to the new-sleeping builder. All three builders share one stack reader, one native-call cache
 * and one frame cache, so a frame seen by any of them is resolved once. The layout of each event
 * type is passed to the matching builders and to the base class before addEvent reads values
 * through the state accessor. create picks whichever sleeping source has data, can re-estimate the
 * sampling interval from event timestamps, and merges running and sleeping samples into a total.
 */
package com.intellij.profiler.ultimate.jfr.events

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.SamplesCountMetric
import com.intellij.profiler.api.TimeValueMetric
import com.intellij.profiler.ultimate.jfr.JFRMethodCall
import com.intellij.profiler.ultimate.jfr.MultipleStepsProgressTracker
import com.intellij.profiler.ultimate.jfr.ui.JfrTimelineEventKind
import com.intellij.profiler.ultimate.model.JavaCachingStackElementReader
import com.intellij.util.containers.CollectionFactory
import com.intellij.util.containers.HashingStrategy
import org.openjdk.jmc.common.IMCFrame
import org.openjdk.jmc.flightrecorder.parser.ValueField

class JfrCpuAllEventsTypeBuilder internal constructor(project: Project?) : JfrEventTypesBuilder() {
  private val cachingReader = JavaCachingStackElementReader.getOrCreate(project)
  private val nativeCallsCache = HashMap<String, BaseCallStackElement>()
  /**
   * Keys are compared by reference, so two equal but distinct frame objects get separate entries.
   */
  private val jfrMethodCallCache = CollectionFactory.createCustomHashingStrategyMap<IMCFrame, JFRMethodCall>(HashingStrategy.identity())
  /**
   * Starts in the WALL_CPU group; create switches it to CPU when no wall-clock interval is
   * configured.
   */
  private val runningEvents = JfrSamplingSingleEventTypeBuilder(project, JfrEventGroup.WALL_CPU, cachingReader, nativeCallsCache,
                                                                jfrMethodCallCache, JfrTimelineEventKind.CPU_RUNNING)
  private val oldSleepingEvents = JfrSamplingSingleEventTypeBuilder(project, JfrEventGroup.WALL_TOTAL, cachingReader, nativeCallsCache,
                                                                    jfrMethodCallCache, JfrTimelineEventKind.CPU_SLEEPING)
  private val newSleepingEvents = JfrWallSleepingEventTypeBuilder(project, cachingReader, nativeCallsCache,
                                                                  jfrMethodCallCache, JfrTimelineEventKind.CPU_SLEEPING)
  /**
   * Reads the String field named "state" from the event's value array.
   */
  private val stateAccessor = accessorProvider.create(String::class.java, listOf { field: ValueField -> field.identifier == "state" })

  override val allFrames: Set<IMCFrame> get() {
    return runningEvents.allFrames + oldSleepingEvents.allFrames + newSleepingEvents.allFrames
  }

  override val size: Long get() {
    return runningEvents.size + oldSleepingEvents.size + newSleepingEvents.size
  }

  override fun setDataStructure(event: JfrEvent, dataStructure: List<ValueField>) {
    when (event) {
      // Both builders need this layout, because the same event type goes to either one depending
      // on its state.
      JfrEvent.EXECUTION_SAMPLE, JfrEvent.WALL_CLOCK_SAMPLE -> {
        runningEvents.setDataStructure(event, dataStructure)
        oldSleepingEvents.setDataStructure(event, dataStructure)
      }
      JfrEvent.WALL_CLOCK_SLEEPING -> {
        newSleepingEvents.setDataStructure(event, dataStructure)
      }
      else -> {}
    }
    super.setDataStructure(event, dataStructure)
  }

  override fun addEvent(event: JfrEvent, values: Array<Any?>) {
    when (event) {
      // Samples whose state is any other value, or null, are dropped.
      JfrEvent.EXECUTION_SAMPLE, JfrEvent.WALL_CLOCK_SAMPLE -> when (stateAccessor.invoke(event).get(values)) {
        STATE_RUNNABLE, STATE_DEFAULT -> runningEvents.addEvent(event, values)
        STATE_SLEEPING -> oldSleepingEvents.addEvent(event, values)
      }
      JfrEvent.WALL_CLOCK_SLEEPING -> newSleepingEvents.addEvent(event, values)
      else -> {}
    }
  }

  override fun create(progressTracker: MultipleStepsProgressTracker, context: Context): JfrEvents {
    return if (context.wallClockIntervalMs != null) {
      // The old-sleeping builder wins if it holds even one event; the other sleeping source is
      // then ignored.
      val realSleepingEvents = if (oldSleepingEvents.size > 0) oldSleepingEvents else newSleepingEvents
      runningEvents.valueMetric = TimeValueMetric
      realSleepingEvents.valueMetric = TimeValueMetric
      var newContext = context;
      // Only when hasFakeNativeEvents is set is the configured interval replaced by one measured
      // from timestamps.
      if (context.hasFakeNativeEvents) {
        val intervalMs = getActualWallClockInterval(runningEvents, realSleepingEvents)
        if (intervalMs != null) {
          newContext = context.copy(wallClockIntervalMs = intervalMs);
          val logger = Logger.getInstance(JfrCpuAllEventsTypeBuilder::class.java)
          logger.info("Actual sampling interval is $intervalMs ms, while ${context.wallClockIntervalMs} ms interval was set in the configuration")
        }
      }

      val running = runningEvents.create(progressTracker, newContext)
      val sleeping = realSleepingEvents.create(progressTracker, newContext)

      // single() throws unless each sub-builder produced exactly one sampling result and one
      // timeline.
      JfrEvents(cpuAndTotalSampling(running.samplingEvents.single(), sleeping.samplingEvents.single()),
                listOf(running.timelineEvents.single(), sleeping.timelineEvents.single()))
    } else {
      // Without a wall-clock interval, sleeping samples are discarded and running samples are
      // counted rather than timed.
      runningEvents.valueMetric = SamplesCountMetric
      runningEvents.group = JfrEventGroup.CPU
      runningEvents.create(progressTracker, context)
    }
  }

  /**
   * Keeps running as it is and adds a WALL_TOTAL entry whose raw stacks are running's followed by
   * sleeping's; the sleeping result's own stacks are cleared.
   */
  private fun cpuAndTotalSampling(running: JfrSamplingEvents, sleeping: JfrSamplingEvents): List<JfrSamplingEvents> {
    val rawStacks: MutableList<Any?> = ArrayList()
    running.rawStacks?.let { rawStacks.addAll(it) }
    sleeping.rawStacks?.let { rawStacks.addAll(it) }
    sleeping.rawStacks = null
    val total = running.sampling.merge(sleeping.sampling)
    total.metric = TimeValueMetric
    return listOf(running, JfrSamplingEvents(JfrEventGroup.WALL_TOTAL, total, rawStacks))
  }

  /**
   * Estimates the average gap between consecutive events of a thread. For example, thread A has 3
   * running events spanning 0..20 and 2 sleeping events spanning 5..30, which gives a span of 30
   * with 4 gaps, while thread B has one event, giving span 0 with 0 gaps; the result is 30 / 4 =
   * 7.5.
   */
  private fun getActualWallClockInterval(runningEvents: JfrSamplingSingleEventTypeBuilder,
                                         sleepingEvents: JfrSamplingSingleEventTypeBuilder): Double? {
    // With the registry flag off the configured interval is kept.
    if (!Registry.`is`("idea.profiler.determine.actual.sampling.interval")) return null;
    val running = runningEvents.timestampStatistics;
    val sleeping = sleepingEvents.timestampStatistics;
    val threads = running.keys + sleeping.keys;
    var totalDuration = 0L;
    var totalEventsCount = 0L;
    for (thread in threads) {
      var maxTime = Long.MIN_VALUE
      var minTime = Long.MAX_VALUE
      var eventsCount = 0L
      for (stat in listOf(running[thread], sleeping[thread])) {
        if (stat == null) continue
        eventsCount += stat.count
        maxTime = maxOf(maxTime, stat.maxEventTime)
        minTime = minOf(minTime, stat.minEventTime)
      }
      // A thread with n events adds its full time span and n - 1 gaps.
      if (eventsCount > 0) {
        totalDuration += (maxTime - minTime)
        totalEventsCount += (eventsCount - 1)
      }
    }
    // When no thread has two or more events there are no gaps, so null avoids a division by zero.
    if (totalEventsCount == 0L) return null
    return totalDuration.toDouble() / totalEventsCount.toDouble()
  }

  /**
   * Values compared against the sample's "state" field; STATE_DEFAULT counts as running.
   */
  companion object {
    const val STATE_DEFAULT = "STATE_DEFAULT"
    const val STATE_RUNNABLE = "STATE_RUNNABLE"
    const val STATE_SLEEPING = "STATE_SLEEPING"
  }
}
