/*
 * Supplies the expandable detail pane of the JFR timeline: a scrollable list of stack frames for
 * the selected event, plus a header showing the thread name and elapsed time. One frame list is
 * created per provider and shared by every scroll pane that createUIContent returns.
 * updateComponent refills that list: a heavy event fills it with the chain of calls from its top
 * node outward, and any other event leaves it empty.
 */
package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.openapi.project.Project
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.CallWithValue
import com.intellij.profiler.model.parentsIterable
import com.intellij.profiler.ui.CommonProfilerTabNameWithId
import com.intellij.profiler.ui.threadview.UIVisibleThreadInfo
import com.intellij.profiler.ui.timeline.DefaultNode
import com.intellij.profiler.ui.timeline.TimelineEventUIContentProvider
import com.intellij.profiler.ui.timeline.TimelineModel
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.ui.CollectionListModel
import com.intellij.ui.ScrollPaneFactory
import java.util.concurrent.TimeUnit
import javax.swing.JComponent
import javax.swing.JScrollPane

internal class JFRTimelineEventUIContentProvider(project: Project) :
  TimelineEventUIContentProvider<DefaultNode<UIVisibleThreadInfo>, JFRTimelineEvent, JScrollPane> {

  override val expandableButtonText: String
    get() = profilerMessage("jfr.ui.timeline.content.button.title")

  override val collapseButtonTooltipText: String
    get() = profilerMessage("jfr.ui.timeline.content.view.hide")

  /**
   * This is the shared list instance; updateComponent writes to it and ignores its uiContent
   * argument.
   */
  private val myStackFramesList = JfrStackFramesList(project, CommonProfilerTabNameWithId.TIMELINE).apply {
    emptyText.text = profilerMessage("jfr.ui.timeline.content.empty.text")
  }

  override fun getPanel(uiContent: JScrollPane): JComponent = uiContent

  override fun createUIContent(): JScrollPane =
    ScrollPaneFactory.createScrollPane(myStackFramesList)

  override fun updateComponent(eventContent: JFRTimelineEvent?, uiContent: JScrollPane) {
    (myStackFramesList.model as CollectionListModel<BaseCallStackElement>).removeAll()
    // Light events and null carry no call tree, so the list stays cleared and only the empty-text
    // message changes.
    if (eventContent !is HeavyJfrTimelineEvent) {
      myStackFramesList.emptyText.text = profilerMessage("jfr.ui.timeline.content.no.data.available")
      return
    }
    // Walks from the top node through its parents, including the top node itself, and skips nodes
    // without data or call, so the first row is the top frame.
    eventContent.top.parentsIterable(inclusive = true).forEach { node: CallTreeNode<BaseCallStackElement> ->
      node.data?.call?.let { (myStackFramesList.model as CollectionListModel<BaseCallStackElement>).add(it) }
    }
  }

  override fun getHeaderText(
    treeComponent: DefaultNode<UIVisibleThreadInfo>?,
    event: TimelineModel.TimelineInterval<JFRTimelineEvent>?,
    timePassedMs: Long
  ): String {
    // Falls back to the plain button text when the node, its data, its thread info or the thread
    // name is null.
    return treeComponent?.data?.threadInfo?.name?.let {
      profilerMessage("jfr.ui.timeline.content.header.full", it, makePrettyDuration(timePassedMs))
    } ?: expandableButtonText
  }

  companion object {
    /**
     * For example, 3723456 ms gives 1 h, 62 % 60 = 2 min, 3723 % 60 = 3 s and 456 ms, formatted as
     * 01:02:03.456; hours above 99 simply widen the first field.
     */
    private fun makePrettyDuration(durationMs: Long): String =
      String.format(
        "%02d:%02d:%02d.%03d",
        TimeUnit.MILLISECONDS.toHours(durationMs),
        TimeUnit.MILLISECONDS.toMinutes(durationMs) % 60,
        TimeUnit.MILLISECONDS.toSeconds(durationMs) % 60,
        durationMs % 1000
      )
  }
}
