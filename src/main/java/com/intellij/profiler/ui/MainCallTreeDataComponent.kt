/*
 * Wraps sampling profiler data in a panel that has combo boxes above and tabs below. Choosing a
 * call tree refills the thread combo with an "all threads" entry followed by the tree's threads.
 * Choosing a thread then rebuilds both the flame graph and the call tree for that thread's tree,
 * or for the merged tree. Tabs are added through addTab so that names stays index-aligned with the
 * tab pane. getData uses that alignment to report the selected tab's name.
 */
package com.intellij.profiler.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.CallTreeBuildingData
import com.intellij.profiler.api.SamplingProfilerData
import com.intellij.profiler.commonProfilerMessage
import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.ui.flamegraph.FlameGraphView
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JComboBox
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTabbedPane

/**
 * The view of call-tree profiler data: a flame graph and a call tree of the chosen call tree (event kind) and thread
 * (all threads merged by default), and the tabs the data adds ([addTab]).
 */
class MainCallTreeDataComponent(
  private val project: Project,
  val profilerData: SamplingProfilerData,
  @Suppress("unused") private val parent: Disposable,
) : JPanel(BorderLayout()), DataProvider {
  private val tabs = JTabbedPane()
  private val names = ArrayList<ProfilerTabComponentNameWithId>()
  private val flameGraph = JScrollPane()
  private val callTree = JScrollPane()
  /**
   * One entry per call tree of the data. The combo only appears when there is more than one entry.
   */
  private val trees = JComboBox(profilerData.callTrees.map { Choice(it.name, it) }.toTypedArray())
  private val threads = JComboBox<Choice<ThreadInfo?>>()
  /**
   * Set while the thread combo is being refilled. Each removeAllItems, addItem and selectedIndex
   * change fires an action event, and without this flag every one of them would rebuild both
   * views.
   */
  private var updating = false

  /**
   * The combo shows an entry by its toString, so an entry displays its text while carrying its
   * value.
   */
  private class Choice<T>(val text: String, val value: T) {
    override fun toString(): String = text
  }

  init {
    add(JPanel(FlowLayout(FlowLayout.LEFT)).apply {
      if (trees.itemCount > 1) add(trees)
      add(threads)
    }, BorderLayout.NORTH)
    add(tabs, BorderLayout.CENTER)
    // Fixed tabs are added before any data tab, and always through addTab, so that names[i] names
    // tab i.
    addTab(CommonProfilerTabNameWithId.FLAME_GRAPH, flameGraph)
    addTab(CommonProfilerTabNameWithId.CALL_TREE, callTree)
    trees.addActionListener { updateThreads() }
    threads.addActionListener { if (!updating) updateTrees() }
    updateThreads()
  }

  /** The call tree (event kind) shown. */
  val selectedData: CallTreeBuildingData? get() = (trees.selectedItem as? Choice<*>)?.value as? CallTreeBuildingData

  private fun updateThreads() {
    // With no call tree selected, the thread list is left as it is.
    val data = selectedData ?: return
    updating = true
    threads.removeAllItems()
    // The "all threads" entry holds a null value, which updateTrees reads as a request for the
    // merged tree.
    threads.addItem(Choice(commonProfilerMessage("ui.threads.all"), null))
    // Threads are listed by their tree's total value, heaviest first.
    data.builder.threads.entries.sortedByDescending { it.value.value }.forEach { threads.addItem(Choice(it.key.toString(), it.key)) }
    threads.selectedIndex = 0
    updating = false
    updateTrees()
  }

  private fun updateTrees() {
    val data = selectedData ?: return
    val thread = (threads.selectedItem as? Choice<*>)?.value as? ThreadInfo
    // A null thread, or a thread absent from the map, falls back to the merged tree of all
    // threads.
    val root = thread?.let { data.builder.threads[it] } ?: data.builder.buildMergedTree()
    // Both views are created anew on every change and replace the previous viewport contents.
    flameGraph.setViewportView(FlameGraphView(root, data.renderer))
    callTree.setViewportView(CallTreeView(project, root, data.renderer, data.builder.metric))
  }

  private fun addTab(name: ProfilerTabComponentNameWithId, component: java.awt.Component) {
    tabs.addTab(name.title, component)
    names += name
  }

  /** Adds a tab of the data (e.g. a timeline or an events list). */
  fun addTab(holder: TabHolder) {
    val info = holder.tabInfo
    val side = info.sideComponent
    // When there is a side component, it sits above the tab's main component in a wrapper panel.
    addTab(holder.name, if (side == null) info.component else JPanel(BorderLayout()).apply {
      add(side, BorderLayout.NORTH)
      add(info.component, BorderLayout.CENTER)
    })
  }

  /**
   * When no tab is selected, selectedIndex is -1 and getOrNull returns null.
   */
  override fun getData(dataId: String): Any? =
    if (SELECTED_TAB_COMPONENT_ID.`is`(dataId)) names.getOrNull(tabs.selectedIndex) else null
}
