package com.intellij.profiler.api

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.profiler.DummyCallTreeBuilder
import com.intellij.profiler.commonProfilerMessage
import com.intellij.profiler.ui.BaseCallStackElementRenderer
import com.intellij.profiler.ui.MainCallTreeDataComponent
import com.intellij.ui.components.JBPanelWithEmptyText
import javax.swing.JComponent

/** A profiling result that can show itself. */
interface ProfilerData {
  fun isEmpty(): Boolean

  /** The view of the data; its resources are disposed with [parent]. */
  fun doCreateTopLevelComponent(project: Project, parent: Disposable): JComponent

  /** What is shown when [isEmpty]. */
  fun doCreateEmptyDataComponent(project: Project, parent: Disposable): JComponent =
    JBPanelWithEmptyText().also { it.emptyText.text = commonProfilerMessage("profiler.no.data") }

  fun createComponent(project: Project, parent: Disposable): JComponent =
    if (isEmpty()) doCreateEmptyDataComponent(project, parent) else doCreateTopLevelComponent(project, parent)
}

/** One call tree of a result: its [name] (the tab's title), how frames look, the tree, and an [id] for statistics. */
class CallTreeBuildingData(
  val name: String,
  val renderer: BaseCallStackElementRenderer,
  val builder: DummyCallTreeBuilder<BaseCallStackElement>,
  val id: String
)

/** A result made of call trees (one per event kind), shown by [MainCallTreeDataComponent]. */
abstract class SamplingProfilerData : ProfilerData {
  abstract val callTrees: List<CallTreeBuildingData>

  override fun isEmpty(): Boolean = callTrees.all { it.builder.isEmpty() }

  override fun doCreateTopLevelComponent(project: Project, parent: Disposable): JComponent =
    MainCallTreeDataComponent(project, this, parent)
}

class MultipleCallTreesProfilerData(override val callTrees: List<CallTreeBuildingData>) : SamplingProfilerData()

/** A result of a single call tree. */
class NewCallTreeOnlyProfilerData(
  val builder: DummyCallTreeBuilder<BaseCallStackElement>,
  val renderer: BaseCallStackElementRenderer
) : SamplingProfilerData() {
  override val callTrees: List<CallTreeBuildingData> =
    listOf(CallTreeBuildingData(commonProfilerMessage("profiler.call.tree.cpu"), renderer, builder, "cpu"))
}
