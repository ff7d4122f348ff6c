package com.intellij.profiler.ultimate.hprof.utils

/** Stack of ints in off-heap storage made by [create]; grows when more than the expected count is pushed. */
abstract class IntBufferStack(maximumSize: Int) {
  private var storage: IntList = create(maxOf(maximumSize, 16))
  private var size = 0

  abstract fun create(maximumSize: Int): IntList.OffHeap

  fun push(value: Int) {
    if (size == storage.limit()) {
      val bigger = create(size * 2)
      for (i in 0 until size) bigger.put(i, storage[i])
      storage = bigger
    }
    storage.put(size++, value)
  }

  fun pop(): Int = storage[--size]

  fun empty(): Boolean = size == 0
}
