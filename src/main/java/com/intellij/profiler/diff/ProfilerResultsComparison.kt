package com.intellij.profiler.diff

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.profiler.ProfilerDumpPanel
import com.intellij.profiler.ProfilerProcessPanel
import com.intellij.profiler.ProfilerToolWindowManager
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.CallTreeBuildingData
import com.intellij.profiler.api.ProfilerData
import com.intellij.profiler.api.ValueMetric
import com.intellij.profiler.commonProfilerMessage
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.ui.BaseCallStackElementRenderer
import com.intellij.profiler.ui.CallTreeView
import com.intellij.ui.content.Content
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.JScrollPane

/** The result shown in a tab of the Profiler tool window: the tab's own, or a profiler session's once it is shown. */
private fun resultPanel(tab: Content): ProfilerDumpPanel? = when (val component = tab.component) {
  is ProfilerProcessPanel -> component.dumpPanel
  is ProfilerDumpPanel -> component
  else -> null
}

private fun ProfilerCallStackElementsCombiner.isApplicableTo(tab: Content): Boolean = when (val component = tab.component) {
  is ProfilerProcessPanel -> isApplicableTo(component)
  is ProfilerDumpPanel -> isApplicableTo(component)
  else -> false
}

private fun tabs(project: Project): List<Content> =
  ProfilerToolWindowManager.getInstance(project).getToolWindow()?.contentManager?.contents?.toList().orEmpty()

/** The tab showing [panel]. */
private fun tabOf(panel: ProfilerDumpPanel): Content? = tabs(panel.project).firstOrNull { resultPanel(it) === panel }

/** The other tabs whose results [panel]'s can be compared with, each with a registered combiner that applies to both. */
fun findComparableResults(panel: ProfilerDumpPanel): List<Pair<Content, ProfilerCallStackElementsCombiner>> {
  val own = tabOf(panel) ?: return emptyList()
  return tabs(panel.project).filter { it !== own && resultPanel(it)?.let { other -> treesToCompare(panel, other) } != null }.mapNotNull { other ->
    ProfilerCallStackElementsCombiner.EP_NAME.extensionList.firstOrNull { it.isApplicableTo(own) && it.isApplicableTo(other) }?.let { other to it }
  }
}

/** The call tree [panel] shows and the tree of [other]'s result of the same kind, else of the same metric. */
private fun treesToCompare(panel: ProfilerDumpPanel, other: ProfilerDumpPanel): Pair<CallTreeBuildingData, CallTreeBuildingData>? {
  val first = panel.callTrees?.selectedData ?: return null
  val trees = other.callTrees?.profilerData?.callTrees ?: return null
  val second = trees.firstOrNull { it.name == first.name } ?: trees.firstOrNull { it.builder.metric == first.builder.metric } ?: return null
  return first to second
}

/** "Compare With...": a menu of the results [panel]'s can be compared with. */
fun showCompareWithMenu(panel: ProfilerDumpPanel, button: JButton) {
  val menu = JPopupMenu()
  for ((other, combiner) in findComparableResults(panel)) {
    menu.add(JMenuItem(other.displayName)).addActionListener { compareResults(panel, other, combiner) }
  }
  if (menu.componentCount == 0) menu.add(JMenuItem(commonProfilerMessage("profiler.compare.nothing"))).isEnabled = false
  menu.show(button, 0, button.height)
}

/**
 * Opens a tab "A vs B" with the difference of the call tree [panel] shows and its counterpart in [other]'s result, all threads
 * merged: for each call path, A's value minus B's.
 */
fun compareResults(panel: ProfilerDumpPanel, other: Content, combiner: ProfilerCallStackElementsCombiner): Content? {
  val (first, second) = resultPanel(other)?.let { treesToCompare(panel, it) } ?: return null
  val root = combiner.diff(first.builder.buildMergedTree(), second.builder.buildMergedTree())
  val name = tabOf(panel)?.displayName
  return ProfilerToolWindowManager.getInstance(panel.project).addTab(
    ProfilerDumpPanel(panel.project, CallTreeDifference(root, first.renderer, first.builder.metric), null),
    commonProfilerMessage("profiler.compare.tab", name ?: "", other.displayName ?: ""))
}

/** The difference of two call trees, shown as a call tree. */
private class CallTreeDifference(
  private val root: CallTreeNode<BaseCallStackElement>,
  private val renderer: BaseCallStackElementRenderer,
  private val metric: ValueMetric,
) : ProfilerData {
  override fun isEmpty(): Boolean = root.children.isEmpty()

  override fun doCreateTopLevelComponent(project: Project, parent: Disposable): JComponent =
    JScrollPane(CallTreeView(project, root, renderer, metric))
}
