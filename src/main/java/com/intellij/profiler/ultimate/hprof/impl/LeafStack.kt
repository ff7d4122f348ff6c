/*
 * Provides an off-heap int stack whose capacity is the leaf count read when the stack is
 * constructed.
 */
package com.intellij.profiler.ultimate.hprof.impl

import com.intellij.profiler.ultimate.hprof.utils.IntBufferStack
import com.intellij.profiler.ultimate.hprof.utils.IntList
import java.util.concurrent.atomic.AtomicReference

/**
 * Reading a null count here throws, and later changes to the reference do not resize the stack.
 */
class LeafStack(totalLeaves: AtomicReference<Int?>) : IntBufferStack(totalLeaves.get()!!) {
  override fun create(maximumSize: Int): IntList.OffHeap {
    return IntList.OffHeap(maximumSize)
  }
}
