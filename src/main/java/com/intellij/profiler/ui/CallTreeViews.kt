/*
 * Shows a call tree as a Swing tree whose nodes are the call tree nodes themselves, so the
 * renderer and the double-click handler can cast a row's value straight back to a CallTreeNode.
 * LazyTreeModel calls its children function at most once per node and reuses that list. As a
 * result, the order of a node's children stays fixed between getChild and getIndexOfChild.
 * CallTreeView supplies the children sorted by value, labels each row with the share of the root,
 * and navigates to the source on a double click.
 */
package com.intellij.profiler.ui

import com.intellij.openapi.project.Project
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.ValueMetric
import com.intellij.profiler.api.ValueMetricPrinter
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.navigateToSourceInBackground
import com.intellij.ui.ColoredTreeCellRenderer
import com.intellij.ui.SimpleTextAttributes
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.IdentityHashMap
import javax.swing.JTree
import javax.swing.event.TreeModelListener
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath
import kotlin.math.abs

/** A read-only tree model over [root], asking [children] once per node. */
internal class LazyTreeModel<N : Any>(private val root: N, private val children: (N) -> List<N>) : TreeModel {
  /**
   * Keyed by identity, so two distinct nodes that compare equal still get their own child lists.
   */
  private val cache = IdentityHashMap<N, List<N>>()

  @Suppress("UNCHECKED_CAST")
  private fun childrenOf(node: Any?): List<N> = cache.getOrPut(node as N) { children(node) }
  override fun getRoot(): Any = root
  override fun getChild(parent: Any?, index: Int): Any = childrenOf(parent)[index]
  override fun getChildCount(parent: Any?): Int = childrenOf(parent).size
  override fun isLeaf(node: Any?): Boolean = childrenOf(node).isEmpty()
  /**
   * Matches by identity and returns -1 when the child is not in the parent's cached list.
   */
  override fun getIndexOfChild(parent: Any?, child: Any?): Int = childrenOf(parent).indexOfFirst { it === child }
  override fun valueForPathChanged(path: TreePath?, newValue: Any?) = Unit
  /**
   * The model never changes after creation, so it never fires events and ignores listeners.
   */
  override fun addTreeModelListener(l: TreeModelListener?) = Unit
  override fun removeTreeModelListener(l: TreeModelListener?) = Unit
}

/** The call tree view: frames as [renderer] shows them, with their total value and share of the root, heaviest callees first. */
internal class CallTreeView(
  project: Project,
  root: CallTreeNode<BaseCallStackElement>,
  private val renderer: BaseCallStackElementRenderer,
  private val metric: ValueMetric,
) : JTree(LazyTreeModel(root) { node -> node.children.sortedByDescending { it.value } }) {
  init {
    isRootVisible = false
    setShowsRootHandles(true)
    // For example, a root value of -200 gives a total of 200, and a child of 50 then shows 25.0%.
    // A root of 0 becomes 1, which avoids dividing by zero.
    val total = abs(root.value).coerceAtLeast(1) // a difference tree may have a negative total
    setCellRenderer(object : ColoredTreeCellRenderer() {
      override fun customizeCellRenderer(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean) {
        // Values that are not call tree nodes leave the cell empty.
        @Suppress("UNCHECKED_CAST") val node = value as? CallTreeNode<BaseCallStackElement> ?: return
        // Nodes without data or without a call, such as the hidden root, render nothing.
        val call = node.data?.call ?: return
        renderer.appendStackElementInRenderer(call, this, tree, selected)
        append("  %.1f%%  %s".format(node.value * 100.0 / total, ValueMetricPrinter.Default.print(metric, node.value)), SimpleTextAttributes.GRAYED_ATTRIBUTES)
      }
    })
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        if (e.clickCount != 2) return
        @Suppress("UNCHECKED_CAST")
        val call = (getPathForLocation(e.x, e.y)?.lastPathComponent as? CallTreeNode<BaseCallStackElement>)?.data?.call ?: return
        // Only calls that report themselves as navigatable react to a double click.
        if (call.isNavigatable) navigateToSourceInBackground(project, call, null, {}) { it.navigate(true) }
      }
    })
    // The root is hidden, so expanding row 0 opens its heaviest child for the first view.
    if (rowCount > 0) expandRow(0)
  }
}
