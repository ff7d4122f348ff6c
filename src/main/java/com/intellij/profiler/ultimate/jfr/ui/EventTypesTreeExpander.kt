/*
 * Extends the base expander so that collapsing everything still leaves the first tree level
 * expanded.
 */
package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.profiler.statistics.FusAwareTreeExpander
import com.intellij.profiler.statistics.FusAwareTreeExpansionListener
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.tree.TreeUtil

import javax.swing.JTree

class EventTypesTreeExpander internal constructor(eventTypesTree: Tree) : FusAwareTreeExpander(eventTypesTree) {
  override fun collapseAll(tree: JTree, keepSelectionLevel: Int) {
    // The base collapse must run first, because expanding before it would be undone by the
    // collapse.
    super.collapseAll(tree, keepSelectionLevel)
    // keep the first level visible without reporting it as a user expansion
    FusAwareTreeExpansionListener.underSuppressedExpansion(tree) { TreeUtil.expand(tree, 1) }
  }
}
