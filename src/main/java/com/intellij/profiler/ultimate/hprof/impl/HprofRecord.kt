/*
 * Represents an ordinary object of a heap dump, or a class object whose fields are its statics.
 * Its fields are built by fieldsProvider only on first access. Sizes come from the dump's index by
 * position, and equality is by object id.
 */
package com.intellij.profiler.ultimate.hprof.impl

import com.intellij.diagnostic.hprof.parser.Type
import com.intellij.profiler.ultimate.hprof.api.MuiField
import com.intellij.profiler.ultimate.hprof.api.MuiRecord

/** An instance (or a class object, whose fields are its static fields) of an [HprofDump]. */
class HprofRecord(
  override val snapshot: HprofDump,
  private val index: Int,
  override val id: Long,
  override val classId: Long,
  override val offset: Long,
  fieldsProvider: () -> Array<MuiField>,
) : MuiRecord(), HprofObject {
  override val fields: Array<MuiField> by lazy(fieldsProvider)
  override val fieldCount: Int get() = fields.size
  override val elementCount: Int get() = fieldCount
  override val prettyName: String get() = type.name
  override val type: HprofClass get() = snapshot.getTypeById(classId)!!
  override val instanceSize: Long get() = shallowSize
  override val shallowSize: Long get() = snapshot.index.getShallowSize(index)
  override val retainedSize: Long?
    get() = if (snapshot.isRetainedSizeCalculated()) snapshot.index.getRetainedSize(index) else null

  /** Text of a java.lang.String (Latin-1 or UTF-16 byte[], or char[]) held in [fieldName]. */
  override fun getStringValue(fieldName: String, maxBytes: Int): String? {
    // Returns null when the field is missing or does not refer to an array.
    val array = getFieldValue(fieldName) as? HprofArray ?: return null
    // The text is read as UTF-16 for a char[] value or when the coder field holds 1; otherwise
    // readString decodes the bytes as Latin-1.
    return array.readString(array.elementType == Type.CHAR || getFieldValue("coder") == 1.toByte(), maxBytes)
  }

  override fun equals(other: Any?) = other is HprofRecord && other.id == id
  override fun hashCode() = id.hashCode()
}
