/*
 * Turns the heap dump's parse callbacks into an edge list. Each class, instance or object-array
 * record is mapped to its index through remap, and every object id it refers to is mapped the same
 * way. Each pair whose two ends both have an index goes to edge. Instance fields are found through
 * the ClassVisitor's referenceOffsets for the record's class and the id size it holds, so an
 * instance whose class that visitor does not know yields no edges.
 */
package com.intellij.profiler.ultimate.hprof.visitors

import com.intellij.diagnostic.hprof.parser.HProfVisitor
import com.intellij.diagnostic.hprof.parser.InstanceFieldEntry
import com.intellij.diagnostic.hprof.parser.StaticFieldEntry
import com.intellij.diagnostic.hprof.parser.Type
import com.intellij.profiler.ultimate.hprof.impl.HprofClass
import java.nio.ByteBuffer

/**
 * Reports each reference between two objects of the dump as [edge] (from, to) in index numbers given by [remap]:
 * instance fields, array elements, and a class's static fields, superclass and class loader.
 */
class ReferenceVisitor(private val classes: ClassVisitor,
                       private val remap: (Long) -> Int,
                       private val edge: (Int, Int) -> Unit) : HProfVisitor() {
  /**
   * Drops edges from an unindexed source (negative from) and null references (id 0); a target that
   * remap reports as negative is dropped too, so only index pairs both at least 0 reach edge.
   */
  private fun add(from: Int, to: Long) {
    if (from < 0 || to == 0L) return
    val target = remap(to)
    if (target >= 0) edge(from, target)
  }

  override fun visitClassDump(classId: Long, stackTraceSerialNumber: Long, superClassId: Long, classloaderClassId: Long, instanceSize: Long,
                              staticFields: Array<StaticFieldEntry>, instanceFields: Array<InstanceFieldEntry>) {
    val from = remap(classId)
    add(from, superClassId)
    add(from, classloaderClassId)
    // Only OBJECT static fields hold object ids; primitive statics are plain values and would be
    // misread as references.
    for (field in staticFields) if (field.type == Type.OBJECT) add(from, field.value)
  }

  override fun visitInstanceDump(objectId: Long, stackTraceSerialNumber: Long, classObjectId: Long, bytes: ByteBuffer) {
    val from = remap(objectId)
    val cls = classes[classObjectId] ?: return
    val idSize = classes.idSize
    for (offset in cls.referenceOffsets) {
      // Stops at the first offset whose id would run past the record: with an 8-byte id and a
      // 20-byte record, offset 16 is left out since 16 + 8 > 20, and so is every later offset.
      if (offset + idSize > bytes.limit()) break
      add(from, HprofClass.readId(bytes, offset, idSize))
    }
  }

  override fun visitObjectArrayDump(arrayObjectId: Long, stackTraceSerialNumber: Long, arrayClassObjectId: Long, objects: LongArray) {
    val from = remap(arrayObjectId)
    // Null elements are id 0 and are dropped by add, so an all-null array adds no edges.
    for (o in objects) add(from, o)
  }
}
