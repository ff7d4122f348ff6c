/*
 * Groups JFR sampling events by thread and by stack trace, storing each event's time relative to
 * the first time seen on that thread, and later turns them into a call tree and per-thread
 * timeline data. addEvent fills the shared sampling map, where each thread gets a ThreadData that
 * holds one StackTraceData per distinct stack. create runs after the events are added: it maps
 * frames to call stack elements through caches, scales CPU sample counts by the wall-clock
 * interval, and collects raw stacks only when a consumer may want them. Subclasses change
 * filtering, stack extraction, weight and duration through the open hooks.
 */
package com.intellij.profiler.ultimate.jfr.events

import com.intellij.openapi.project.Project
import com.intellij.profiler.DummyCallTreeBuilder
import com.intellij.profiler.ProfilerDataManager
import com.intellij.profiler.Stack
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.SamplesCountMetric
import com.intellij.profiler.api.ValueMetric
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.JVMThread
import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.ultimate.jfr.JFRMethodCall
import com.intellij.profiler.ultimate.jfr.KotlinInlineJFRMethodCall
import com.intellij.profiler.ultimate.jfr.MultipleStepsProgressTracker
import com.intellij.profiler.ultimate.jfr.SDEStorage
import com.intellij.profiler.ultimate.jfr.ui.JfrTimelineEventKind
import com.intellij.profiler.ultimate.model.BaseJavaCall
import com.intellij.profiler.ultimate.model.BaseJavaMethodCall
import com.intellij.profiler.ultimate.model.JavaCachingStackElementReader
import com.intellij.profiler.ultimate.model.OtherJavaCall
import com.intellij.profiler.ultimate.util.Deduplicator
import com.intellij.util.containers.CollectionFactory
import com.intellij.util.containers.HashingStrategy
import it.unimi.dsi.fastutil.ints.IntArrayList
import it.unimi.dsi.fastutil.ints.IntList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToLong
import org.openjdk.jmc.common.IMCFrame
import org.openjdk.jmc.common.IMCStackTrace
import org.openjdk.jmc.common.IMCThread
import org.openjdk.jmc.common.IMCThreadGroup
import org.openjdk.jmc.common.unit.ITypedQuantity
import org.openjdk.jmc.common.unit.UnitLookup

/**
 * The native-call cache is keyed by method name and the method-call cache by frame, and both stay
 * alive for the whole instance, so repeated create calls reuse earlier entries.
 */
open class JfrSamplingSingleEventTypeBuilder(
  private val project: Project?,
  var group: JfrEventGroup,
  private val cachingReader: JavaCachingStackElementReader,
  private val nativeCallsCache: HashMap<String, BaseCallStackElement>,
  private val jfrMethodCallCache: MutableMap<IMCFrame, JFRMethodCall>,
  private val timelineEventKind: JfrTimelineEventKind
) : JfrEventTypesBuilder() {
  /**
   * Builds new caches; the method-call map uses identity hashing, so two distinct frame objects
   * with equal content get separate entries.
   */
  constructor(group: JfrEventGroup, project: Project?, timelineEventKind: JfrTimelineEventKind) : this(
    project,
    group,
    JavaCachingStackElementReader.getOrCreate(project),
    HashMap(),
    CollectionFactory.createCustomHashingStrategyMap(HashingStrategy.identity()),
    timelineEventKind
  )

  /**
   * A concurrent map because addEvent may run on several threads; the writes inside each
   * ThreadData are serialized by its synchronized add.
   */
  private val sampling = ConcurrentHashMap<IMCThread, ThreadData>()
  /**
   * Lazy, so it is computed once on first access from the distinct stacks of every thread; events
   * added after that are not reflected.
   */
  override val allFrames: Set<IMCFrame> by lazy {
    sampling.values.map { threadData ->
      threadData.stacks.keys.asSequence().flatMap(FramesOfStack).toHashSet()
    }
      .flatMapTo(HashSet()) { it }
  }
  /**
   * Replaced by the context's map at the start of create, and read by addStack to find display
   * names for native frames.
   */
  private var maybeResolvedNativeFrames: HashMap<IMCFrame, IMCFrame> = HashMap()

  protected open fun validate(event: JfrEvent, values: Array<Any?>): Boolean = true
  private val timeAccessor = accessorProvider.create(ITypedQuantity::class.java, listOf(IsStartTimeField, IsEndTimeField))
  private val threadAccessor = accessorProvider.create(IMCThread::class.java, listOf(IsThreadField))
  private val stackAccessor = accessorProvider.create(IMCStackTrace::class.java, listOf(IsStackTraceField))
  /**
   * The wrapper makes identical stack objects share one StackTraceData entry in ThreadData.
   */
  protected open fun getStack(event: JfrEvent, values: Array<Any?>): IMCStackTrace? = stackAccessor(event)[values]?.let(::JFRStackTraceWrapper)

  /**
   * Default weight is one per event and default duration is zero, so each event is an instant
   * sample.
   */
  protected open fun increment(event: JfrEvent, values: Array<Any?>): Long = 1
  protected open fun duration(event: JfrEvent, values: Array<Any?>): Int = 0

  var valueMetric: ValueMetric = SamplesCountMetric

  protected open val areEventsDurational = false

  /**
   * Events that fail validation or carry no stack are dropped; events with no thread are pooled
   * under NullThread.
   */
  final override fun addEvent(event: JfrEvent, values: Array<Any?>) {
    if (!validate(event, values)) return
    val stack = getStack(event, values) ?: return
    val timeMs = timeAccessor(event)[values].clampedLongValueIn(UnitLookup.EPOCH_MS)
    val thread = threadAccessor(event)[values] ?: NullThread
    val threadData = sampling.computeIfAbsent(thread, NewThreadData)
    threadData.add(stack, timeMs, increment = increment(event, values), duration = duration(event, values))
  }

  /**
   * Gives each thread's total weight and absolute time span, adding the pivot back to relative
   * times: pivot 1000, earliest start 0, latest end 250 gives 1000..1250.
   */
  internal val timestampStatistics: Map<IMCThread, PerThreadTimestampsStatistics?>
    get() = sampling.mapValues { thread ->
      val values = thread.value.stacks.values
      val count = values.sumOf { it.value }
      // A zero total, which also covers a thread with no stacks, yields null before minOf or maxOf
      // could fail on an empty collection.
      if (count == 0L) {
        null
      }
      else {
        val maxEventTime = thread.value.pivot + values.maxOf { it.maxRelativeTimestampEnd }
        val minEventTime = thread.value.pivot + values.minOf { it.minRelativeTimestampStart }
        PerThreadTimestampsStatistics(minEventTime, maxEventTime, count)
      }
    }

  /**
   * Counts distinct stacks, not events, matching the single progress step per stack in create.
   */
  override val size: Long get() = sampling.values.sumOf { it.stacks.size.toLong() }

  final override fun create(progressTracker: MultipleStepsProgressTracker, context: Context): JfrEvents {
    maybeResolvedNativeFrames = context.maybeResolvedNativeFrames
    val tree = DummyCallTreeBuilder<BaseCallStackElement>()
    tree.setMetric(valueMetric)
    val timelineData = mutableMapOf<JVMThread, JfrThreadTimelineData>()

    val sdeStorage = SDEStorage(project)
    val deduplicator = Deduplicator()

    // Raw stacks are gathered only with no project or when the data manager has listeners;
    // otherwise the list is null and those adds are skipped.
    val rawStacks =
      if (project == null || ProfilerDataManager.getInstance(project).hasListeners()) {
        mutableListOf<Stack>()
      } else {
        null
      }

    for ((threadInfo, threadData) in sampling) {
      // A missing or non-positive thread id, such as NullThread's 0, becomes an empty id string; a
      // missing name becomes "Unknown Thread".
      val jvmThread = JVMThread(threadInfo.threadId?.takeIf { it > 0 }?.toString() ?: "", threadInfo.threadName ?: "Unknown Thread")

      // Total number of recorded timestamps for this thread, used to size the storage.
      val size = threadData.stacks.values.sumOf { it.size }
      // The lambda yields the wall-clock interval in milliseconds for CPU events and 0 for every
      // other event type.
      val timestamps = JfrThreadTimestampInfoStorage<CallTreeNode<BaseCallStackElement>>(size, areEventsDurational) {
        if (isCpuEvent())
          context.wallClockIntervalMs?.toInt() ?: 0
        else
          0
      }

      for ((stack, value) in threadData.stacks) {
        progressTracker.checkCanceled()
        var rawValue = value.value

        val iterationMs = context.wallClockIntervalMs
        // Turns a CPU sample count into time: 3 samples at 10 ms give 30, while 2 samples at 0.2
        // ms round 0.4 to 0 and are then raised to 1, so a positive count never drops to zero.
        if (isCpuEvent() && iterationMs != null && rawValue > 0) {
          rawValue = maxOf(1, (rawValue * iterationMs).roundToLong())
        }

        // When addStack returns null, the stack adds no raw stack and no timestamps, but the
        // progress count still moves forward.
        addStack(tree, jvmThread, stack, rawValue, context.ignoreNativeStacks, sdeStorage, deduplicator)?.let { (top, rawStack) ->
          rawStacks?.add(Stack(jvmThread, rawStack, rawValue))
          value.forEachTimestamp { relativeStart, relativeEnd ->
            timestamps.set(relativeStart, relativeEnd, top)
          }
        }

        progressTracker.addProgress(1)
      }

      // Threads with no recorded timestamps are left out of the timeline map.
      if (!timestamps.isEmpty()) {
        timelineData[jvmThread] = JfrThreadTimelineData(timelineEventKind, threadData.pivot, timestamps)
      }
    }

    return JfrEvents(listOf(JfrSamplingEvents(group, tree, rawStacks)), listOf(JfrTimelineEvents(timelineEventKind, timelineData)))
  }

  /**
   * Equality and hash depend only on the identity of the base stack, so two stack objects with the
   * same frames stay separate.
   */
  private class JFRStackTraceWrapper(private val base: IMCStackTrace) : IMCStackTrace {
    override fun getFrames(): MutableList<out IMCFrame> = base.frames
    override fun getTruncationState(): IMCStackTrace.TruncationState = base.truncationState

    override fun hashCode(): Int = System.identityHashCode(base)
    override fun equals(other: Any?): Boolean = other === this || (other is JFRStackTraceWrapper && other.base === base)
  }

  /**
   * Returns the tree node reached by the stack together with the element list passed to the tree,
   * or null when the stack is skipped or the tree reports no top.
   */
  private fun addStack(
    callTree: DummyCallTreeBuilder<BaseCallStackElement>,
    thread: ThreadInfo,
    stack: IMCStackTrace,
    value: Long,
    ignoreNativeStacks: Boolean,
    sdeStorage: SDEStorage,
    deduplicator: Deduplicator
  ): Pair<CallTreeNode<BaseCallStackElement>, List<BaseCallStackElement>>? {
    val rawFrames = stack.frames

    val path: List<BaseCallStackElement> = rawFrames
      .map { frame ->
        when (frame.type) {
          IMCFrame.Type.CPP, IMCFrame.Type.NATIVE, IMCFrame.Type.KERNEL, IMCFrame.Type.UNKNOWN -> {
            // A native frame named "new" takes its declaring type's full name; other names come
            // from the resolved frame when one is known. Frames with the same name share one
            // cached element, built from the first frame's type.
            val methodName = if (frame.method.methodName == "new") {
              frame.method.type.fullName
            } else {
              val maybeResolvedNativeFrame = maybeResolvedNativeFrames[frame] ?: frame
              maybeResolvedNativeFrame.method.methodName
            }
            nativeCallsCache.computeIfAbsent(methodName) {
              cachingReader.parseNativeCall(methodName, frame.type.toString())
            }
          }
          else -> {
            // A Kotlin inline call read through the SDE storage takes priority; a plain
            // JFRMethodCall is the fallback.
            jfrMethodCallCache.getOrPut(frame) {
              val signature = frame.method.formalDescriptor?.let {
                BaseJavaMethodCall.signatureFromDescriptor(it, cachingReader.stringsInterner)
              }
              KotlinInlineJFRMethodCall.read(sdeStorage, deduplicator, frame, signature)
              ?: JFRMethodCall(frame, signature)
            }
          }
        }
      }
      .asReversed()

    // Works on the reversed list; an empty stack also counts as native here and is dropped.
    if (ignoreNativeStacks && startsWithNativeFrame(path)) return null
    // Truncated stacks get a synthetic "[truncated]" root, so they gather under one node instead
    // of mixing with complete stacks.
    val stackElements = if (stack.truncationState == IMCStackTrace.TruncationState.TRUNCATED)
      listOf(cachingReader.intern(OtherJavaCall("[truncated]"))) + path
    else path

    val top = callTree.addStackAndGetTop(thread, stackElements, value) ?: return null

    return top to stackElements
  }

  private fun startsWithNativeFrame(frames: List<BaseCallStackElement>): Boolean {
    val firstFrame = frames.firstOrNull() ?: return true
    return firstFrame !is BaseJavaCall
  }

  class PerThreadTimestampsStatistics(
    val minEventTime: Long,
    val maxEventTime: Long,
    val count: Long
  )

  /**
   * Guarded by the instance lock in add; stacks is a plain map.
   */
  internal data class ThreadData(val stacks: MutableMap<IMCStackTrace, StackTraceData> = CollectionFactory.createSmallMemoryFootprintMap()) {
    // Timestamps are stored relative to the first timestamp seen for the thread
    private var _pivot = AtomicLong(0)
    val pivot
      get() = _pivot.get()

    @Synchronized
    fun add(stack: IMCStackTrace, timestampStart: Long, duration: Int, increment: Long) {
      // Only the first event on the thread sets the pivot: with a first event at 1_000_500 ms, a
      // later one at 1_000_750 ms is stored as 250.
      _pivot.compareAndSet(0, timestampStart)
      stacks.computeIfAbsent(stack) { StackTraceData() }
        .addTimestamp((timestampStart - pivot).toInt(), duration, increment)
    }

  }

  /**
   * Keeps the summed weight and the start times in insertion order; an end time is stored only
   * when the duration is positive, together with the index of its start.
   */
  internal class StackTraceData {
    var value = 0L
      private set
    private val relativeTimestamps: IntList = IntArrayList()
    val size get() = relativeTimestamps.size

    private val relativeTimestampEnds: IntList = IntArrayList()
    private val relativeTimestampEndIndices: IntList = IntArrayList()

    val minRelativeTimestampStart: Int get() = relativeTimestamps.min()
    /**
     * With no durations recorded, the latest start is the latest end.
     */
    val maxRelativeTimestampEnd: Int get() = if (relativeTimestampEnds.isEmpty()) relativeTimestamps.max() else relativeTimestampEnds.max()

    fun addTimestamp(timestampStart: Int, duration: Int, value: Long) {
      this.value += value
      relativeTimestamps += timestampStart
      if (duration > 0) {
        relativeTimestampEnds += timestampStart + duration
        // Index of the start that was just appended, so the end can be matched to it later.
        relativeTimestampEndIndices += relativeTimestamps.size - 1
      }
    }

    // Only timestamps with a positive duration have a stored end; the others end at their start
    inline fun forEachTimestamp(consume: (Int, Int) -> Unit) {
      // The end indices rise with the starts, so one cursor is enough: starts [0,5,9] with
      // durations [0,3,0] give ends [8] and indices [1], and the loop emits (0,0), (5,8) and
      // (9,9).
      var idx = 0
      val iterator = relativeTimestampEndIndices.intIterator()
      var currentEnd: Int? = if (iterator.hasNext()) iterator.nextInt() else null
      for (i in 0 until relativeTimestamps.size) {
        val relativeStart = relativeTimestamps.getInt(i)
        val relativeEnd = if (currentEnd == null || currentEnd != i) {
          relativeStart
        } else {
          currentEnd = if (iterator.hasNext()) iterator.nextInt() else null
          relativeTimestampEnds.getInt(idx++)
        }
        consume(relativeStart, relativeEnd)
      }
    }
  }

  /**
   * Stands in for events with no thread; its id 0 becomes an empty id in create.
   */
  private object NullThread : IMCThread {
    override fun getThreadId(): Long = 0

    override fun getThreadName(): String = "null"

    override fun getThreadGroup(): IMCThreadGroup? = null
  }

}
