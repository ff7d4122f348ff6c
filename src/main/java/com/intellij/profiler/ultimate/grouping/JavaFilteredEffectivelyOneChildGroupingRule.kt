/*
 * Groups call tree nodes by the Java rule sets from JavaRuleManager, on top of the one-child
 * grouping in the superclass. createGroupStartingWith records which rule set the group's root
 * matches, and sameGroup admits a node only when it matches that same set. Nodes matching no set
 * share the index -1, so they can still group with each other. sameGroup relies on
 * createGroupStartingWith having already run for the current root.
 */
package com.intellij.profiler.ultimate.grouping

import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.NameBasedFilterProvider
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.ui.grouping.EffectivelyOneChildGroupingRule
import com.intellij.profiler.ui.grouping.FoldingNodesGroup
import com.intellij.profiler.ultimate.settings.JavaRuleManager
import java.util.regex.Pattern

class JavaFilteredEffectivelyOneChildGroupingRule(fraction: Double = 0.99, minGroupLength: Int = 3) :
  EffectivelyOneChildGroupingRule<BaseCallStackElement>(fraction, minGroupLength) {

  /**
   * Compiled once, on first use, into one list of patterns per rule set. Later rule edits are not
   * seen by this instance.
   */
  private val javaRules: List<List<Pattern>> by lazy {
    JavaRuleManager.getInstance().rules.map { class2methods -> class2methods.rules.map { NameBasedFilterProvider.compile(it) } }
  }

  /**
   * Rule-set index of the current group's root, or -1 if none.
   */
  private var lastRootRuleIdx = -1

  override fun createGroupStartingWith(node: CallTreeNode<out BaseCallStackElement>): FoldingNodesGroup<BaseCallStackElement>? {
    lastRootRuleIdx = findRuleIdx(node)
    return super.createGroupStartingWith(node)
  }

  /**
   * root is ignored; the comparison uses the index stored for it when the group was started.
   */
  override fun sameGroup(root: CallTreeNode<out BaseCallStackElement>, node: CallTreeNode<out BaseCallStackElement>): Boolean {
    return findRuleIdx(node) == lastRootRuleIdx
  }

  /**
   * Returns the index of the first rule set that has any pattern matching the whole full name. For
   * example, if set 0 has no match and set 1 does, the result is 1. Nodes without data also give
   * -1.
   */
  private fun findRuleIdx(node: CallTreeNode<out BaseCallStackElement>): Int {
    val nodeString = node.data?.call?.fullName() ?: return -1
    javaRules.forEachIndexed { ruleIdx, rules ->
      rules.forEach { rule ->
        if (rule.matcher(nodeString).matches()) {
          return ruleIdx
        }
      }
    }
    return -1
  }
}
