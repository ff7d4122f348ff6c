package com.intellij.profiler.ultimate.jfr.events

import com.intellij.profiler.ultimate.jfr.MultipleStepsProgressTracker
import java.util.concurrent.ConcurrentHashMap
import org.openjdk.jmc.common.IMCFrame
import org.openjdk.jmc.flightrecorder.parser.ValueField

/** Collects the events of some [JfrEvent]s while a recording is read, and then makes their call trees and timelines. */
abstract class JfrEventTypesBuilder {
  /**
   * The concurrent map lets structures be set and read from several threads.
   */
  private val dataStructures = ConcurrentHashMap<JfrEvent, List<ValueField>>()
  protected val accessorProvider = DataStructureAccessorProvider()

  open val allFrames: Set<IMCFrame> get() = emptySet()
  abstract val size: Long
  open fun isCpuEvent(): Boolean = true

  /** The fields of [event]'s values, as the recording declares them. */
  open fun setDataStructure(event: JfrEvent, dataStructure: List<ValueField>) {
    // A later call for the same event replaces the structure, but accessors already made keep the
    // old one.
    dataStructures[event] = dataStructure
  }

  abstract fun addEvent(event: JfrEvent, values: Array<Any?>)

  internal abstract fun create(progressTracker: MultipleStepsProgressTracker, context: Context): JfrEvents

  /** Reads a field of an event's values: the first field matching one of [predicates], tried in their order. */
  class DataStructureAccessor<T>(private val type: Class<T>, dataStructure: List<ValueField>, predicates: List<(ValueField) -> Boolean>) {
    /**
     * For example, with predicates [isStart, isEnd] and fields [thread, endTime], isStart finds
     * nothing and isEnd finds 1, so index is 1. No match at all gives -1.
     */
    private val index = predicates.firstNotNullOfOrNull { predicate -> dataStructure.indexOfFirst(predicate).takeIf { it >= 0 } } ?: -1

    /**
     * An index of -1 or past the values gives null. The cast is unchecked, so a wrong type fails
     * only where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun get(values: Array<out Any?>): T = (if (index in values.indices) values[index] else null) as T
  }

  inner class DataStructureAccessorProvider {
    fun <T> create(type: Class<T>, predicates: List<(ValueField) -> Boolean>): AccessorInfo<T> = AccessorInfo(type, predicates)

    /** The accessor of a field for each event, made when the event's data structure is known. */
    inner class AccessorInfo<T>(private val type: Class<T>, private val predicates: List<(ValueField) -> Boolean>) : (JfrEvent) -> DataStructureAccessor<T> {
      private val accessors = ConcurrentHashMap<JfrEvent, DataStructureAccessor<T>>()

      override fun invoke(event: JfrEvent): DataStructureAccessor<T> {
        // Before the event's structure is known, the accessor returned always reads null. It is
        // not cached, so a later call sees the structure once it is set.
        val dataStructure = dataStructures[event] ?: return DataStructureAccessor(type, emptyList(), predicates)
        // Accessors are cached per event, so the field index is computed once for each event.
        return accessors.getOrPut(event) { DataStructureAccessor(type, dataStructure, predicates) }
      }
    }
  }
}
