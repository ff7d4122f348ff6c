// Stand-in for the IntelliJ Platform: TextRange
package com.intellij.openapi.util

/**
 * Any offsets are accepted here, even start after end; the platform's TextRange asserts a proper
 * range.
 */
open class TextRange(val startOffset: Int, val endOffset: Int) {
  val length: Int get() = endOffset - startOffset
  val isEmpty: Boolean get() = startOffset >= endOffset
  fun contains(offset: Int): Boolean = offset in startOffset until endOffset
  fun contains(range: TextRange): Boolean = startOffset <= range.startOffset && range.endOffset <= endOffset
  fun substring(str: String): String = str.substring(startOffset, endOffset)
  fun shiftLeft(delta: Int): TextRange = TextRange(startOffset - delta, endOffset - delta)
  override fun equals(other: Any?) = other is TextRange && startOffset == other.startOffset && endOffset == other.endOffset
  override fun hashCode() = startOffset * 31 + endOffset
  override fun toString() = "($startOffset,$endOffset)"

  companion object {
    @JvmStatic fun create(startOffset: Int, endOffset: Int) = TextRange(startOffset, endOffset)
    @JvmStatic fun from(offset: Int, length: Int) = TextRange(offset, offset + length)
  }
}
