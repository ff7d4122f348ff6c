package com.intellij.profiler.ui.grouping

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.NameBasedFilterProvider
import com.intellij.profiler.model.CallTreeNode
import java.util.regex.Pattern

/** Consecutive call tree nodes (each the child of the previous) that a flame graph shows folded into one. */
class FoldingNodesGroup<T>(val nodes: List<CallTreeNode<out T>>) {
  val first: CallTreeNode<out T> get() = nodes.first()
  val last: CallTreeNode<out T> get() = nodes.last()
  val size: Int get() = nodes.size

  override fun toString(): String = "${nodes.size} frames: ${first.data?.call} … ${last.data?.call}"
}

/** Finds the group of nodes that starts with a node, if any. */
interface GroupingRule {
  fun createGroupStartingWith(node: CallTreeNode<out BaseCallStackElement>): FoldingNodesGroup<BaseCallStackElement>?
}

/**
 * Folds a chain of calls where each call has effectively one callee: a child holding at least [fraction] of its value,
 * when the chain is at least [minGroupLength] long and [sameGroup] keeps accepting its nodes.
 */
open class EffectivelyOneChildGroupingRule<T : BaseCallStackElement>(private val fraction: Double, private val minGroupLength: Int) : GroupingRule {
  override fun createGroupStartingWith(node: CallTreeNode<out BaseCallStackElement>): FoldingNodesGroup<BaseCallStackElement>? {
    val nodes = mutableListOf<CallTreeNode<out BaseCallStackElement>>(node)
    var current = node
    while (true) {
      val child = current.children.maxByOrNull { it.value }?.takeIf { it.value > 0 && it.value >= current.value * fraction } ?: break
      if (!sameGroup(node, child)) break
      nodes += child
      current = child
    }
    return if (nodes.size >= minGroupLength) FoldingNodesGroup(nodes) else null
  }

  open fun sameGroup(root: CallTreeNode<out BaseCallStackElement>, node: CallTreeNode<out BaseCallStackElement>): Boolean = true

  companion object {
    fun create(): EffectivelyOneChildGroupingRule<BaseCallStackElement> = EffectivelyOneChildGroupingRule(0.99, 3)
  }
}

/** Folds chains of infrastructure frames (reflection, method handles, coroutines machinery) that match the same filter. */
class FiltersBasedGroupingRule(filters: List<List<String>> = DEFAULT_FILTERS, private val minGroupLength: Int = 2) : GroupingRule {
  private val patterns: List<List<Pattern>> = filters.map { it.map(NameBasedFilterProvider::compile) }

  private fun filterOf(node: CallTreeNode<out BaseCallStackElement>): Int {
    val name = node.data?.call?.fullName() ?: return -1
    return patterns.indexOfFirst { group -> group.any { it.matcher(name).matches() } }
  }

  override fun createGroupStartingWith(node: CallTreeNode<out BaseCallStackElement>): FoldingNodesGroup<BaseCallStackElement>? {
    val filter = filterOf(node).takeIf { it >= 0 } ?: return null
    val nodes = mutableListOf<CallTreeNode<out BaseCallStackElement>>(node)
    var current = node
    while (current.children.size == 1) {
      val child = current.children.single()
      if (filterOf(child) != filter) break
      nodes += child
      current = child
    }
    return if (nodes.size >= minGroupLength) FoldingNodesGroup(nodes) else null
  }

  companion object {
    val DEFAULT_FILTERS: List<List<String>> = listOf(
      listOf("java.lang.reflect.*", "jdk.internal.reflect.*", "sun.reflect.*"),
      listOf("java.lang.invoke.*"),
      listOf("kotlin.coroutines.*", "kotlinx.coroutines.*"),
    )
  }
}

/** Folds the nodes of a flame graph for the frames it knows (e.g. Java frames); registered at the flameGraphNodesGrouper extension point. */
interface FlameGraphNodesGrouper {
  fun isApplicable(node: CallTreeNode<out BaseCallStackElement>): Boolean

  fun groupWithRootNode(root: CallTreeNode<out BaseCallStackElement>): FoldingNodesGroup<BaseCallStackElement>?

  companion object {
    val EP_NAME: ExtensionPointName<FlameGraphNodesGrouper> = ExtensionPointName("com.intellij.profiler.flameGraphNodesGrouper")

    /** The group starting with [node] by the first applicable grouper, if any. */
    fun group(node: CallTreeNode<out BaseCallStackElement>): FoldingNodesGroup<BaseCallStackElement>? =
      EP_NAME.extensionList.firstOrNull { it.isApplicable(node) }?.groupWithRootNode(node)
  }
}
