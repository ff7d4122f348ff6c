/*
 * Maps lines of an inlined range back to lines of the original source.
 */
package com.intellij.profiler.ultimate.jfr

internal class LineMappingEntry(private val originalStart: Int, private val length: Int, val fileId: Int, private val inlinedStart: Int, private val increment: Int = 1) {
  operator fun contains(line: Int) = inlinedStart <= line && line < inlinedStart + length * increment

  fun mapLine(line: Int) = originalStart + (line - inlinedStart) / increment
}
