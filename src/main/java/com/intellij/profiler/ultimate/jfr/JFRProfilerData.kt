/*
 * Holds a parsed recording and builds it from parser callbacks. The Builder sends each event to
 * one of two type builders by its group: memory events go to the allocation builder and everything
 * else to the CPU builder. create switches progress to the model-building step, sized by the
 * events collected. It then turns each kept builder into a JfrEvents, all sharing one Context
 * taken from the contents descriptor.
 */
package com.intellij.profiler.ultimate.jfr

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.ProfilerData
import com.intellij.profiler.ultimate.jfr.events.Context
import com.intellij.profiler.ultimate.jfr.events.JfrCpuAllEventsTypeBuilder
import com.intellij.profiler.ultimate.jfr.events.JfrEvent
import com.intellij.profiler.ultimate.jfr.events.JfrEventGroup
import com.intellij.profiler.ultimate.jfr.events.JfrEvents
import com.intellij.profiler.ultimate.jfr.events.JfrMemoryAllocationEventTypeBuilder
import com.intellij.profiler.ultimate.jfr.jmc.StreamModel
import com.intellij.profiler.ultimate.jfr.ui.createJFRDumpView
import javax.swing.JComponent
import org.openjdk.jmc.flightrecorder.parser.ValueField

/** A read JFR recording: all its events ([model]) and the call trees and timelines made from the profiling ones ([events]). */
class JFRProfilerData(val model: StreamModel, val events: List<JfrEvents>, val contentsDescriptor: JfrContentsDescriptor) : ProfilerData {
  /**
   * Empty means the model has no items at all, whether or not any call tree was built from them.
   */
  override fun isEmpty(): Boolean = !model.getItems().hasItems()

  override fun doCreateTopLevelComponent(project: Project, parent: Disposable): JComponent = createJFRDumpView(project, parent, model, events)

  class Builder(project: Project?) {
    private val cpu = JfrCpuAllEventsTypeBuilder(project)
    private val memory = JfrMemoryAllocationEventTypeBuilder(JfrEventGroup.MEMORY, project)

    // Every group other than MEMORY, the wall-clock ones included, goes to the CPU builder.
    private fun builderOf(event: JfrEvent) = if (event.group == JfrEventGroup.MEMORY) memory else cpu

    fun setDataStructure(event: JfrEvent, dataStructure: List<ValueField>) = builderOf(event).setDataStructure(event, dataStructure)

    // The cast only changes the static element type for the builder; the same array is handed on.
    @Suppress("UNCHECKED_CAST")
    fun addEvent(event: JfrEvent, values: Array<out Any>) = builderOf(event).addEvent(event, values as Array<Any?>)

    internal fun create(model: StreamModel, progressTracker: MultipleStepsProgressTracker, contentsDescriptor: JfrContentsDescriptor): JFRProfilerData {
      // The CPU builder is always kept and the memory one only if it got events, so the result
      // holds one or two JfrEvents.
      val builders = listOfNotNull(cpu, memory.takeIf { it.size > 0 })
      // The step's full progress is the total event count of the kept builders: 1000 CPU and 200
      // memory events give 1200.
      progressTracker.switchToStep(BuildingModelProgressStep.NAME, builders.sumOf { it.size })
      // A fresh HashMap is made for each create and shared by all builders of this recording.
      val context = Context(contentsDescriptor.wallClockInterval?.toDouble(), contentsDescriptor.areNativeStacksDevalued,
                            contentsDescriptor.hasFakeNativeEvents, HashMap())
      return JFRProfilerData(model, builders.map { it.create(progressTracker, context) }, contentsDescriptor)
    }
  }
}
