package com.intellij.profiler

import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.SamplesCountMetric
import com.intellij.profiler.api.ValueMetric
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.model.Transformation

/** A sampled stack: the [thread], its frames from the root call to the top, and the [value] measured in it. */
data class Stack(val thread: ThreadInfo, val stack: List<BaseCallStackElement>, val value: Long)

/**
 * Builds call trees, one per thread, from stacks (frames from the root call to the top).
 * [metric] tells what the values are.
 */
class DummyCallTreeBuilder<T> {
  private val roots = LinkedHashMap<ThreadInfo, CallTreeNode<T>>()

  @set:JvmName("setMetricValue")
  var metric: ValueMetric = SamplesCountMetric

  fun setMetric(metric: ValueMetric) {
    this.metric = metric
  }

  /** The tree of each thread; the roots have no call, their value is the thread's total. */
  val threads: Map<ThreadInfo, CallTreeNode<T>> get() = roots

  fun isEmpty(): Boolean = roots.values.all { it.children.isEmpty() }

  fun addStack(thread: ThreadInfo, stack: List<T>, value: Long) {
    addStackAndGetTop(thread, stack, value)
  }

  /** Adds [stack] to the tree of [thread] and returns the node of its top frame (null for an empty stack). */
  fun addStackAndGetTop(thread: ThreadInfo, stack: List<T>, value: Long): CallTreeNode<T>? {
    if (stack.isEmpty()) return null
    var node = roots.getOrPut(thread) { CallTreeNode(null) }
    node.addValue(value)
    for (call in stack) {
      node = node.getOrCreateChild(call)
      node.addValue(value)
    }
    return node
  }

  /** Calls [consumer] with every stack that has a self value at its top. */
  fun forEachStack(consumer: (ThreadInfo, List<T>, Long) -> Unit) {
    for ((thread, root) in roots) {
      val path = ArrayList<T>()
      fun visit(node: CallTreeNode<T>) {
        node.data?.let { path.add(it.call) }
        val self = node.selfValue
        if (self > 0 && path.isNotEmpty()) consumer(thread, path.toList(), self)
        node.children.forEach(::visit)
        if (node.data != null) path.removeAt(path.size - 1)
      }
      visit(root)
    }
  }

  /** One tree of the given [threads] (all by default) merged. */
  fun buildMergedTree(threads: Collection<ThreadInfo> = roots.keys): CallTreeNode<T> {
    val merged = CallTreeNode<T>(null)
    for (thread in threads) roots[thread]?.let { mergeInto(merged, it) }
    return merged
  }

  /** A new builder with the stacks of this one and of [other]. */
  fun merge(other: DummyCallTreeBuilder<T>): DummyCallTreeBuilder<T> {
    val result = DummyCallTreeBuilder<T>()
    result.metric = metric
    for (source in listOf(this, other)) {
      for ((thread, root) in source.roots) mergeInto(result.roots.getOrPut(thread) { CallTreeNode(null) }, root)
    }
    return result
  }

  /** Replaces each frame with what [transform] makes of it. */
  fun transformTreeElements(transform: (T) -> Transformation<T>) {
    val cache = HashMap<T, List<T>>()
    rebuild { thread, stack, value -> Triple(thread, stack.flatMap { call -> cache.getOrPut(call) { transform(call).list } }, value) }
  }

  /** Renames each thread to what [rename] gives; threads renamed alike are merged. */
  fun renameThreads(rename: (ThreadInfo) -> ThreadInfo) {
    rebuild { thread, stack, value -> Triple(rename(thread), stack, value) }
  }

  private fun rebuild(change: (ThreadInfo, List<T>, Long) -> Triple<ThreadInfo, List<T>, Long>) {
    val stacks = ArrayList<Triple<ThreadInfo, List<T>, Long>>()
    forEachStack { thread, stack, value -> stacks.add(change(thread, stack, value)) }
    roots.clear()
    for ((thread, stack, value) in stacks) addStack(thread, stack, value)
  }

  private fun mergeInto(target: CallTreeNode<T>, source: CallTreeNode<T>) {
    target.addValue(source.value)
    for (child in source.children) mergeInto(target.getOrCreateChild(child.data!!.call), child)
  }
}
