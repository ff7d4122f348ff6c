/*
 * Builds the memory timeline event type for JFR allocation events, where each event's value is its
 * size in bytes rather than a CPU sample. For every event, increment picks a size field by event
 * kind (TLAB size, allocation size or sample weight) and converts it to bytes. getStack wraps the
 * base stack so that a synthetic frame for the allocated class sits on top. These synthetic frames
 * are kept in a concurrent map keyed by type name.
 */
package com.intellij.profiler.ultimate.jfr.events

import com.intellij.openapi.project.Project
import com.intellij.profiler.api.AllocationSizeMetric
import com.intellij.profiler.ultimate.jfr.ui.JfrTimelineEventKind
import java.util.concurrent.ConcurrentHashMap
import org.openjdk.jmc.common.IMCFrame
import org.openjdk.jmc.common.IMCStackTrace
import org.openjdk.jmc.common.IMCType
import org.openjdk.jmc.common.unit.ITypedQuantity
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.common.util.MCFrame
import org.openjdk.jmc.common.util.MCMethod
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField

class JfrMemoryAllocationEventTypeBuilder(
  group: JfrEventGroup,
  project: Project? = null
) : JfrSamplingSingleEventTypeBuilder(group, project, JfrTimelineEventKind.MEMORY) {

  /**
   * Each accessor factory matches one field. It is bound to a concrete event only when invoked
   * with that event in getSizeAccessor or getStack.
   */
  private val tlabSizeAccessor = accessorProvider.create(ITypedQuantity::class.java, listOf({ field: ValueField -> field.matches(JdkAttributes.TLAB_SIZE) }))
  private val allocationSizeAccessor = accessorProvider.create(ITypedQuantity::class.java, listOf({ field: ValueField -> field.matches(JdkAttributes.ALLOCATION_SIZE) }))
  private val weightAccessor = accessorProvider.create(ITypedQuantity::class.java, listOf({ field: ValueField -> field.matches(JdkAttributes.SAMPLE_WEIGHT) }))
  /**
   * The object class is matched by its raw field identifier rather than an attribute constant. Its
   * type feeds the synthetic top frame.
   */
  private val objectClassAccessor = accessorProvider.create(IMCType::class.java, listOf({ field: ValueField -> field.identifier == "objectClass" }))

  /**
   * Keyed by type name, so all allocations of one class share one frame object. computeIfAbsent
   * stores at most one entry per key.
   */
  private val fakeFrameCache = ConcurrentHashMap<String, IMCFrame>()

  override fun isCpuEvent() = false

  init {
    valueMetric = AllocationSizeMetric
  }

  /**
   * The quantity is converted to bytes and clamped to the Long range. For example, a 2 KiB
   * quantity yields 2048.
   */
  override fun increment(event: JfrEvent, values: Array<Any?>): Long {
    val sizeAccessor = getSizeAccessor(event)
    return sizeAccessor.get(values).clampedLongValueIn(UnitLookup.BYTE)
  }

  /**
   * Sampled allocations count their sample weight, not a measured object size, as bytes.
   */
  private fun getSizeAccessor(event: JfrEvent): JfrEventTypesBuilder.DataStructureAccessor<ITypedQuantity<*>> {
    return when (event) {
      JfrEvent.ALLOC_INSIDE_TLAB -> tlabSizeAccessor.invoke(event)
      JfrEvent.ALLOC_OUTSIDE_TLAB -> allocationSizeAccessor.invoke(event)
      JfrEvent.OBJECT_ALLOCATION_SAMPLE -> weightAccessor.invoke(event)
      else -> throw IllegalArgumentException("Not a memory event: ${event.identifier}")
    }
  }

  /**
   * Stackless events return null here, so they never receive a synthetic frame.
   */
  override fun getStack(event: JfrEvent, values: Array<Any?>): IMCStackTrace? {
    val stack = super.getStack(event, values) ?: return null

    // We add a fake frame with the object class of each allocation event on top of the stack
    val klass = objectClassAccessor.invoke(event).get(values)
    val objectClassFrame = fakeFrameWithObjectClass(klass)
    return AllocationStackTrace(stack, objectClassFrame)
  }

  /**
   * getFrames builds a new list on every call, with the synthetic frame at index 0. The truncation
   * state is taken from the base stack.
   */
  private data class AllocationStackTrace(private val baseStack: IMCStackTrace, private val frame: IMCFrame) : IMCStackTrace {
    override fun getFrames(): List<IMCFrame> = listOf(frame) + baseStack.frames
    override fun getTruncationState(): IMCStackTrace.TruncationState = baseStack.truncationState
  }

  private fun fakeFrameWithObjectClass(klass: IMCType): IMCFrame = fakeFrameCache.computeIfAbsent(klass.typeName) {
    // The synthetic method is named new on the allocated type, with both position values set to -1
    // and frame type UNKNOWN.
    MCFrame(MCMethod(klass, "new", "()L;", 0x100, true), -1, -1, IMCFrame.Type.UNKNOWN)
  }
}
