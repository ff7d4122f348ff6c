/*
 * Counts the instances of each class by raising instanceCount on the ClassVisitor's classes and a
 * running total, so ClassVisitor's pass must come first. Each class dump counts once toward
 * java.lang.Class and adds its class loader to the loader set. Object arrays count toward their
 * array class, and primitive arrays toward the class from arrayClassOf. Root thread records map
 * thread serial numbers to thread objects, and thread instances have their tid field read to map
 * object ids to thread ids.
 */
package com.intellij.profiler.ultimate.hprof.visitors

import com.intellij.diagnostic.hprof.parser.HProfVisitor
import com.intellij.diagnostic.hprof.parser.InstanceFieldEntry
import com.intellij.diagnostic.hprof.parser.StaticFieldEntry
import com.intellij.diagnostic.hprof.parser.Type
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap
import it.unimi.dsi.fastutil.longs.LongOpenHashSet
import java.nio.ByteBuffer

/** Counts the objects of each class (class objects count as instances of java.lang.Class); finds the threads' objects. */
class HistogramVisitor(private val classes: ClassVisitor) : HProfVisitor() {
  var totalInstances = 0L
    private set
  val classloaders = LongOpenHashSet()
  val threadSerialNumToObjectId = Long2LongOpenHashMap()
  val objectIdToThreadId = Long2LongOpenHashMap()

  private fun count(classId: Long) {
    // getOrCreate makes sure an instance of a class with no load record is still counted, under a
    // placeholder class.
    classes.getOrCreate(classId).instanceCount++
    totalInstances++
  }

  override fun visitRootThreadObject(objectId: Long, threadSerialNumber: Long, stackTraceSerialNumber: Long) {
    threadSerialNumToObjectId.put(threadSerialNumber, objectId)
  }

  override fun visitClassDump(classId: Long, stackTraceSerialNumber: Long, superClassId: Long, classloaderClassId: Long, instanceSize: Long,
                              staticFields: Array<StaticFieldEntry>, instanceFields: Array<InstanceFieldEntry>) {
    // An id of 0 means no loader object, so it is left out of the loader set.
    if (classloaderClassId != 0L) classloaders.add(classloaderClassId)
    // If java.lang.Class was never loaded, idOfClassClass is -1 and the count goes to a
    // placeholder class made under -1.
    count(classes.idOfClassClass)
  }

  override fun visitInstanceDump(objectId: Long, stackTraceSerialNumber: Long, classObjectId: Long, bytes: ByteBuffer) {
    count(classObjectId)
    // The tid is stored only when readField gives a Long.
    if (classes.isSubclass(classObjectId, "java.lang.Thread")) {
      (classes.getOrCreate(classObjectId).readField(bytes, "tid") as? Long)?.let { objectIdToThreadId.put(objectId, it) }
    }
  }

  override fun visitObjectArrayDump(arrayObjectId: Long, stackTraceSerialNumber: Long, arrayClassObjectId: Long, objects: LongArray) =
    count(arrayClassObjectId)

  override fun visitPrimitiveArrayDump(arrayObjectId: Long, stackTraceSerialNumber: Long, numberOfElements: Long, elementType: Type) =
    count(classes.arrayClassOf(elementType))
}
