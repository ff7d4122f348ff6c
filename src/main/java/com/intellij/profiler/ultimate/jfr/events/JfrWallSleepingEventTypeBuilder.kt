/*
 * Builds the durational wall-clock sleeping event type in the WALL_TOTAL group on top of the
 * sampling builder. Two accessors read each event's duration and sample count from its values
 * array. These feed the increment and duration overrides.
 */
package com.intellij.profiler.ultimate.jfr.events

import com.intellij.openapi.project.Project
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.ultimate.jfr.JFRMethodCall
import com.intellij.profiler.ultimate.jfr.events.JfrEventTypesBuilder.DataStructureAccessorProvider.AccessorInfo
import com.intellij.profiler.ultimate.jfr.ui.JfrTimelineEventKind
import com.intellij.profiler.ultimate.model.JavaCachingStackElementReader
import org.openjdk.jmc.common.IMCFrame
import org.openjdk.jmc.common.unit.ITypedQuantity
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.JfrAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField

class JfrWallSleepingEventTypeBuilder(
  project: Project?,
  cachingReader: JavaCachingStackElementReader,
  nativeCallsCache: HashMap<String, BaseCallStackElement>,
  jfrMethodCallCache: MutableMap<IMCFrame, JFRMethodCall>,
  timelineEventKind: JfrTimelineEventKind) :
  JfrSamplingSingleEventTypeBuilder(
    project,
    JfrEventGroup.WALL_TOTAL,
    cachingReader,
    nativeCallsCache,
    jfrMethodCallCache,
    timelineEventKind) {
  override val areEventsDurational: Boolean
    get() = true

  /**
   * Picks the value field that matches the standard JFR duration attribute.
   */
  private val durationAccessor: AccessorInfo<ITypedQuantity<*>> =
    accessorProvider.create(ITypedQuantity::class.java, listOf<(ValueField) -> Boolean>({ it.matches(JfrAttributes.DURATION) }))
  /**
   * Picks the value field whose identifier is samplesCount.
   */
  private val countAccessor: AccessorInfo<ITypedQuantity<*>> =
    accessorProvider.create(ITypedQuantity::class.java, listOf<(ValueField) -> Boolean>({ it.identifier == "samplesCount" }))

  /**
   * Each event adds its sample count rather than one.
   */
  override fun increment(event: JfrEvent, values: Array<Any?>): Long =
    countAccessor(event).get(values).longValue()

  /**
   * The quantity is converted to whole milliseconds, clamped to the long range, then narrowed to
   * Int.
   */
  override fun duration(event: JfrEvent, values: Array<Any?>): Int =
    durationAccessor(event).get(values).clampedLongValueIn(UnitLookup.MILLISECOND).toInt()
}
