// Stand-in for the IntelliJ Platform: TextRange
package com.intellij.openapi.util

open class TextRange(val startOffset: Int, val endOffset: Int) {
  val length: Int get() = endOffset - startOffset
  val isEmpty: Boolean get() = startOffset >= endOffset
  fun contains(offset: Int): Boolean = offset in startOffset until endOffset
  fun contains(range: TextRange): Boolean = startOffset <= range.startOffset && range.endOffset <= endOffset
  fun containsOffset(offset: Int): Boolean = offset in startOffset..endOffset
  fun intersects(range: TextRange): Boolean = startOffset <= range.endOffset && range.startOffset <= endOffset
  fun intersectsStrict(range: TextRange): Boolean = startOffset < range.endOffset && range.startOffset < endOffset
  fun substring(str: String): String = str.substring(startOffset, endOffset)
  fun shiftRight(delta: Int): TextRange = TextRange(startOffset + delta, endOffset + delta)
  fun shiftLeft(delta: Int): TextRange = TextRange(startOffset - delta, endOffset - delta)
  fun grown(delta: Int): TextRange = TextRange(startOffset, endOffset + delta)
  fun union(range: TextRange): TextRange = TextRange(minOf(startOffset, range.startOffset), maxOf(endOffset, range.endOffset))
  override fun equals(other: Any?) = other is TextRange && startOffset == other.startOffset && endOffset == other.endOffset
  override fun hashCode() = startOffset * 31 + endOffset
  override fun toString() = "($startOffset,$endOffset)"

  companion object {
    @JvmField val EMPTY_RANGE = TextRange(0, 0)
    @JvmStatic fun create(startOffset: Int, endOffset: Int) = TextRange(startOffset, endOffset)
    @JvmStatic fun from(offset: Int, length: Int) = TextRange(offset, offset + length)
  }
}
