package com.intellij.profiler.ultimate.layout

import com.intellij.diagnostic.hprof.parser.Type

/** How the JVM that wrote a heap dump lays objects out: estimates shallow sizes. */
class ObjectLayout(
  val markWordSize: Int,
  val klassWordSize: Int,
  val oopsSize: Int,
  val objectAlignmentInBytes: Int,
  val optimizeSubclassFieldsPacking: Boolean,
) {
  /**
   * References take oopsSize, not the type's own size, so compressed references are counted
   * correctly.
   */
  fun fieldSize(type: Type): Int = if (type == Type.OBJECT) oopsSize else type.size

  /** [hierarchy]: field types of each class from the top superclass down. */
  fun instanceSize(hierarchy: List<List<Type>>): Long {
    var size = (markWordSize + klassWordSize).toLong()
    for (fields in hierarchy) {
      size += fields.sumOf { fieldSize(it) }
      // Without packing, each class with fields pads to oopsSize. With mark 8, klass 4, oops 4 and
      // alignment 8, two classes of one 1-byte field each give 13→16, 17→20, final 24; packed
      // gives 14→16.
      if (!optimizeSubclassFieldsPacking && fields.isNotEmpty()) size = align(size, oopsSize)
    }
    return align(size, objectAlignmentInBytes)
  }

  fun arraySize(elementType: Type, length: Int): Long {
    val elementSize = fieldSize(elementType)
    var base = (markWordSize + klassWordSize + Integer.BYTES).toLong()
    // The header is mark + klass + a 4-byte length. With klass 8 that is 20, raised to 24 for
    // 8-byte elements; the length is widened to Long so large arrays don't overflow Int.
    if (elementSize == 8) base = align(base, 8)
    return align(base + elementSize.toLong() * length, objectAlignmentInBytes)
  }

  /**
   * Rounds up to a multiple of to, e.g. align(13, 8) = 16; to must be positive.
   */
  private fun align(size: Long, to: Int) = (size + to - 1) / to * to
}
