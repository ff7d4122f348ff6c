/*
 * Represents one array object of a heap dump; its values stay in the file until they are asked
 * for. read() turns a range of elements into one byte read at dataOffset plus the index times the
 * element size. It decodes each element with HprofClass.readValue and replaces each nonzero
 * reference with the object it names. forEachArrayValue and values both build on read, while
 * readString decodes the raw bytes into text for the arrays that back strings.
 */
package com.intellij.profiler.ultimate.hprof.impl

import com.intellij.diagnostic.hprof.parser.Type
import com.intellij.profiler.ultimate.hprof.api.MuiArray
import com.intellij.profiler.ultimate.hprof.api.MuiValue
import com.intellij.profiler.ultimate.hprof.api.visitors.MuiVisitor
import java.nio.ByteOrder

/** An array of an [HprofDump]; its values are read from the file at [dataOffset] when asked for. */
class HprofArray(
  override val snapshot: HprofDump,
  private val index: Int,
  override val id: Long,
  override val classId: Long,
  override val offset: Long,
  val elementType: Type,
  val length: Int,
  private val dataOffset: Long,
) : MuiArray, HprofObject {
  private val elementSize get() = elementType.getSize(snapshot.index.idSize)
  override val elementCount: Int get() = length
  override val prettyName: String get() = type.name.removeSuffix("[]") + "[$length]"
  override val shallowSize: Long get() = snapshot.index.getShallowSize(index)
  override val retainedSize: Long?
    get() = if (snapshot.isRetainedSizeCalculated()) snapshot.index.getRetainedSize(index) else null

  /** All values: boxed primitives, or objects (null for null references). */
  val values: List<Any?> get() = read(0, length)

  override fun getValueCount(): Int = length

  override fun forEachArrayValue(count: Int, offset: Int, visitor: MuiVisitor<MuiValue<*>>) {
    visitor.preVisit()
    for ((i, value) in read(offset, count).withIndex()) {
      if (!visitor.accept(MuiValue(offset + i, value))) break
    }
    visitor.postVisit()
  }

  private fun read(from: Int, count: Int): List<Any?> {
    // Clamps the range to the array: from 8 with count 5 on a length-10 array reads 2 elements,
    // and a start past the end reads none.
    val n = minOf(count, length - from).coerceAtLeast(0)
    val bytes = snapshot.index.read(dataOffset + from.toLong() * elementSize, n * elementSize)
    return List(n) {
      val value = HprofClass.readValue(bytes, elementType, it * elementSize, snapshot.index.idSize)
      // Id 0 is the null reference, so it stays null and is not looked up.
      if (elementType == Type.OBJECT) (value as Long).takeIf { id -> id != 0L }?.let { id -> snapshot.getInstanceById(id) } else value
    }
  }

  /** Text of the array's first [maxBytes] bytes: chars, UTF-16 bytes in the machine order, else Latin-1. */
  fun readString(utf16: Boolean, maxBytes: Int): String {
    // The read never goes past the array or beyond maxBytes: 100 chars (200 bytes) with maxBytes
    // 64 reads 64 bytes.
    val size = minOf(length.toLong() * elementSize, maxBytes.toLong()).toInt()
    val bytes = snapshot.index.read(dataOffset, size)
    return when {
      elementType == Type.CHAR -> bytes.asCharBuffer().toString()
      utf16 -> bytes.order(ByteOrder.LITTLE_ENDIAN).asCharBuffer().toString()
      else -> String(bytes.array(), 0, bytes.limit(), Charsets.ISO_8859_1)
    }
  }

  override fun equals(other: Any?) = other is HprofArray && other.id == id
  override fun hashCode() = id.hashCode()
}
