package com.intellij.profiler.model

/** A call and the value (samples, time, bytes) measured in it and in its callees. */
class CallWithValue<out T>(val call: T, value: Long) {
  var value: Long = value
    internal set

  override fun toString(): String = "$call: $value"
}

/** A node of a call tree; the root of a tree has no [data]. Children are kept in the order they were first seen. */
class CallTreeNode<T>(val data: CallWithValue<T>?, val parent: CallTreeNode<T>? = null) {
  private val childrenByCall = LinkedHashMap<T, CallTreeNode<T>>()
  private var rootValue = 0L

  val children: Collection<CallTreeNode<T>> get() = childrenByCall.values

  /** The total value of this call: its own and its callees'. */
  val value: Long get() = data?.value ?: rootValue

  /** The value measured in this call itself, not in callees. */
  val selfValue: Long get() = value - children.sumOf { it.value }

  val depth: Int get() = parent?.let { it.depth + 1 } ?: 0

  fun findChild(call: T): CallTreeNode<T>? = childrenByCall[call]

  fun getOrCreateChild(call: T): CallTreeNode<T> = childrenByCall.getOrPut(call) { CallTreeNode(CallWithValue(call, 0), this) }

  fun addValue(value: Long) {
    if (data != null) data.value += value else rootValue += value
  }

  /** The calls from the root's child down to this node. */
  fun path(): List<T> = parentsIterable(true).mapNotNull { it.data?.call }.reversed()

  override fun toString(): String = data?.toString() ?: "root: $value"
}

/** This node (if [inclusive]) and its parents up to the root. */
fun <T> CallTreeNode<T>.parentsIterable(inclusive: Boolean = false): Iterable<CallTreeNode<T>> =
  generateSequence(if (inclusive) this else parent) { it.parent }.asIterable()
