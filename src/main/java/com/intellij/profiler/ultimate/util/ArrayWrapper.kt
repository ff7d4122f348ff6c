package com.intellij.profiler.ultimate.util

/** Holds an array (of any element type) with equality and hash by content, to be a map key. */
class ArrayWrapper(val array: Any) {
  override fun equals(other: Any?): Boolean = other is ArrayWrapper && java.util.Objects.deepEquals(array, other.array)
  override fun hashCode(): Int = java.util.Arrays.deepHashCode(arrayOf(array))
}
