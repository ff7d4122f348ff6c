/*
 * Models one class of a heap dump, together with the field layout needed to decode its instance
 * records. forEachField walks this class and then each superclass, giving every field its byte
 * offset in the record. readField, instanceMuiFields and referenceOffsets all rely on that walk.
 * The companion's readValue decodes the values and is also used by the array code. retainedSize is
 * null until the dump has calculated retained sizes; after that it is retainedSize_, or 0 when
 * that was never set.
 */
package com.intellij.profiler.ultimate.hprof.impl

import com.intellij.diagnostic.hprof.parser.Type
import com.intellij.profiler.ultimate.hprof.api.MuiField
import com.intellij.profiler.ultimate.hprof.api.MuiType
import java.nio.ByteBuffer

/** A class of an [HprofDump]: [id] is the id of its class object. */
class HprofClass(private val dump: HprofDump, override val id: Long, override val name: String) : MuiType {
  var superId = 0L
  var fieldNames: Array<String> = emptyArray()
  var fieldTypes: Array<Type> = emptyArray()
  var staticFields: List<Triple<String, Type, Long>> = emptyList()
  override var instanceCount = 0
  internal var retainedSize_: Long? = null

  val classId: Long get() = id
  override val shortName: String get() = name.substringAfterLast('.')
  override val isArray: Boolean get() = name.endsWith("[]")
  override val totalSize: Long get() = dump.getTotalSize(id)
  override val instanceSize: Long
    get() = if (!isArray) dump.getShallowSize(id, 0) else if (instanceCount == 0) 0 else totalSize / instanceCount
  override val retainedSize: Long? get() = if (dump.isRetainedSizeCalculated()) retainedSize_ ?: 0L else null

  /**
   * This is null when superId names no loaded class, which ends the hierarchy walks.
   */
  val superClass: HprofClass? get() = dump.classes[superId]

  /** Element type of an array class. */
  val elementType: Type
    get() = if (name.endsWith("[][]")) Type.OBJECT
    else Type.entries.firstOrNull { it != Type.OBJECT && name == it.name.lowercase() + "[]" } ?: Type.OBJECT

  /** Field types of each class from java.lang.Object down to this one. */
  val hierarchyFieldTypes: List<List<Type>> by lazy { (superClass?.hierarchyFieldTypes ?: emptyList()) + listOf(fieldTypes.toList()) }

  /** Offsets of the reference fields in an instance record (own fields first, then the superclass's). */
  val referenceOffsets: IntArray by lazy {
    val result = ArrayList<Int>()
    forEachField { _, type, offset -> if (type == Type.OBJECT) result += offset }
    result.toIntArray()
  }

  private fun forEachField(block: (String, Type, Int) -> Unit) {
    val idSize = dump.classes.idSize
    // Offsets add up across the whole hierarchy. A class with fields int a and Object b, over a
    // superclass with long c, puts a at 0, b at 4, and c at 4 plus the id size.
    var offset = 0
    var cls: HprofClass? = this
    while (cls != null) {
      for (i in cls.fieldNames.indices) {
        block(cls.fieldNames[i], cls.fieldTypes[i], offset)
        offset += cls.fieldTypes[i].getSize(idSize)
      }
      cls = cls.superClass
    }
  }

  fun readField(bytes: ByteBuffer, name: String): Any? {
    var result: Any? = null
    // The result == null check keeps the first match, so a subclass field hides a superclass field
    // of the same name. A value that falls outside the buffer reads as null, which lets a later
    // match be tried.
    forEachField { n, type, offset -> if (n == name && result == null) result = read(bytes, type, offset) }
    return result
  }

  fun instanceMuiFields(bytes: ByteBuffer): Array<MuiField> {
    val result = ArrayList<MuiField>()
    forEachField { n, type, offset ->
      if (type == Type.OBJECT) {
        // Only the id is read now; the object lookup waits for the lazy field value, and an
        // unreadable reference becomes id 0.
        val ref = read(bytes, type, offset) as? Long ?: 0L
        result += MuiField(n, type) { dump.getInstanceById(ref) }
      }
      else {
        val value = read(bytes, type, offset)
        result += MuiField(n, type) { value }
      }
    }
    return result.toTypedArray()
  }

  /**
   * Static values are stored as raw longs, and each is converted by its type only when the field
   * is read; for example, a FLOAT comes from the low 32 bits.
   */
  fun staticMuiFields(): Array<MuiField> = staticFields.map { (n, type, v) ->
    MuiField(n, type) {
      when (type) {
        Type.OBJECT -> dump.getInstanceById(v)
        Type.BOOLEAN -> v != 0L
        Type.CHAR -> v.toInt().toChar()
        Type.FLOAT -> Float.fromBits(v.toInt())
        Type.DOUBLE -> Double.fromBits(v)
        Type.BYTE -> v.toByte()
        Type.SHORT -> v.toShort()
        Type.INT -> v.toInt()
        Type.LONG -> v
      }
    }
  }.toTypedArray()

  private fun read(bytes: ByteBuffer, type: Type, offset: Int): Any? = readValue(bytes, type, offset, dump.classes.idSize)

  override fun toString() = name

  companion object {
    /** Reads a big-endian value of [type] at [offset]; references as ids. */
    fun readValue(bytes: ByteBuffer, type: Type, offset: Int, idSize: Int): Any? {
      // A value that would run past the buffer's limit reads as null instead of throwing.
      if (offset + type.getSize(idSize) > bytes.limit()) return null
      return when (type) {
        Type.OBJECT -> readId(bytes, offset, idSize)
        Type.BOOLEAN -> bytes.get(offset) != 0.toByte()
        Type.CHAR -> bytes.getChar(offset)
        Type.FLOAT -> bytes.getFloat(offset)
        Type.DOUBLE -> bytes.getDouble(offset)
        Type.BYTE -> bytes.get(offset)
        Type.SHORT -> bytes.getShort(offset)
        Type.INT -> bytes.getInt(offset)
        Type.LONG -> bytes.getLong(offset)
      }
    }

    /** Reads the object id of [idSize] bytes at [offset]. */
    fun readId(bytes: ByteBuffer, offset: Int, idSize: Int): Long =
      if (idSize == 4) bytes.getInt(offset).toLong() and 0xFFFFFFFFL else bytes.getLong(offset)
  }
}
