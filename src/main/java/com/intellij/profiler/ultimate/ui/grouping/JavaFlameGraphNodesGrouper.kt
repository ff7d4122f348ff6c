/*
 * Folds Java flame-graph subtrees by trying grouping rules on a root in a fixed order and
 * returning the first group produced. Filter-based folding is always tried first, and the
 * effectively-one-child rule comes second, with a registry flag choosing the Java-filtered variant
 * or the default one.
 */
package com.intellij.profiler.ultimate.ui.grouping

import com.intellij.openapi.util.registry.Registry
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.ui.grouping.EffectivelyOneChildGroupingRule
import com.intellij.profiler.ui.grouping.FiltersBasedGroupingRule
import com.intellij.profiler.ui.grouping.FlameGraphNodesGrouper
import com.intellij.profiler.ui.grouping.FoldingNodesGroup
import com.intellij.profiler.ui.grouping.GroupingRule
import com.intellij.profiler.ultimate.grouping.JavaFilteredEffectivelyOneChildGroupingRule
import com.intellij.profiler.ultimate.model.BaseJavaMethodCall

class JavaFlameGraphNodesGrouper : FlameGraphNodesGrouper {
  override fun isApplicable(node: CallTreeNode<out BaseCallStackElement>): Boolean {
    // A node with no data counts as not applicable.
    return node.data?.call is BaseJavaMethodCall
  }

  override fun groupWithRootNode(root: CallTreeNode<out BaseCallStackElement>): FoldingNodesGroup<BaseCallStackElement>? {
    // The flag defaults to false, so the plain rule is used unless the registry key is set.
    val effectivelyOneChild = if (Registry.`is`("idea.profiler.folding.effectivelyOneChild.useJavaFilters", false)) {
      JavaFilteredEffectivelyOneChildGroupingRule()
    }
    else {
      EffectivelyOneChildGroupingRule.create()
    }

    val groupingRules = mutableListOf<GroupingRule>()
    groupingRules += FiltersBasedGroupingRule()
    groupingRules += effectivelyOneChild

    // The first rule that produces a group wins
    for (rule in groupingRules) {
      rule.createGroupStartingWith(root)?.let {
        return it
      }
    }

    // Null means no rule could group this root.
    return null
  }
}
