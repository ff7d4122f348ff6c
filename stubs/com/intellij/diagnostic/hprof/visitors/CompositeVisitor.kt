// Stand-in for the IntelliJ Platform: visitor that hands every HPROF record to several visitors (com.intellij.diagnostic.hprof)
package com.intellij.diagnostic.hprof.visitors

import com.intellij.diagnostic.hprof.parser.HProfVisitor
import com.intellij.diagnostic.hprof.parser.InstanceFieldEntry
import com.intellij.diagnostic.hprof.parser.StaticFieldEntry
import com.intellij.diagnostic.hprof.parser.Type
import java.nio.ByteBuffer

class CompositeVisitor(private vararg val visitors: HProfVisitor) : HProfVisitor() {
  override fun preVisit() = visitors.forEach { it.parser = parser; it.preVisit() }
  override fun postVisit() = visitors.forEach { it.postVisit() }
  override fun visitStringInUTF8(id: Long, s: String) = visitors.forEach { it.visitStringInUTF8(id, s) }
  override fun visitLoadClass(classSerialNumber: Long, classObjectId: Long, stackSerialNumber: Long, classNameStringId: Long) =
    visitors.forEach { it.visitLoadClass(classSerialNumber, classObjectId, stackSerialNumber, classNameStringId) }
  override fun visitStackFrame(stackFrameId: Long, methodNameStringId: Long, methodSignatureStringId: Long, sourceFilenameStringId: Long,
                               classSerialNumber: Long, lineNumber: Int) =
    visitors.forEach { it.visitStackFrame(stackFrameId, methodNameStringId, methodSignatureStringId, sourceFilenameStringId, classSerialNumber, lineNumber) }
  override fun visitStackTrace(stackTraceSerialNumber: Long, threadSerialNumber: Long, numberOfFrames: Int, stackFrameIds: LongArray) =
    visitors.forEach { it.visitStackTrace(stackTraceSerialNumber, threadSerialNumber, numberOfFrames, stackFrameIds) }
  override fun visitRootUnknown(objectId: Long) = visitors.forEach { it.visitRootUnknown(objectId) }
  override fun visitRootGlobalJNI(objectId: Long, jniGlobalRefId: Long) = visitors.forEach { it.visitRootGlobalJNI(objectId, jniGlobalRefId) }
  override fun visitRootLocalJNI(objectId: Long, threadSerialNumber: Long, frameNumber: Long) =
    visitors.forEach { it.visitRootLocalJNI(objectId, threadSerialNumber, frameNumber) }
  override fun visitRootJavaFrame(objectId: Long, threadSerialNumber: Long, frameNumber: Long) =
    visitors.forEach { it.visitRootJavaFrame(objectId, threadSerialNumber, frameNumber) }
  override fun visitRootNativeStack(objectId: Long, threadSerialNumber: Long) = visitors.forEach { it.visitRootNativeStack(objectId, threadSerialNumber) }
  override fun visitRootStickyClass(objectId: Long) = visitors.forEach { it.visitRootStickyClass(objectId) }
  override fun visitRootThreadBlock(objectId: Long, threadSerialNumber: Long) = visitors.forEach { it.visitRootThreadBlock(objectId, threadSerialNumber) }
  override fun visitRootMonitorUsed(objectId: Long) = visitors.forEach { it.visitRootMonitorUsed(objectId) }
  override fun visitRootThreadObject(objectId: Long, threadSerialNumber: Long, stackTraceSerialNumber: Long) =
    visitors.forEach { it.visitRootThreadObject(objectId, threadSerialNumber, stackTraceSerialNumber) }
  override fun visitClassDump(classId: Long, stackTraceSerialNumber: Long, superClassId: Long, classloaderClassId: Long, instanceSize: Long,
                              staticFields: Array<StaticFieldEntry>, instanceFields: Array<InstanceFieldEntry>) =
    visitors.forEach { it.visitClassDump(classId, stackTraceSerialNumber, superClassId, classloaderClassId, instanceSize, staticFields, instanceFields) }
  override fun visitInstanceDump(objectId: Long, stackTraceSerialNumber: Long, classObjectId: Long, bytes: ByteBuffer) =
    visitors.forEach { it.visitInstanceDump(objectId, stackTraceSerialNumber, classObjectId, bytes.duplicate()) }
  override fun visitObjectArrayDump(arrayObjectId: Long, stackTraceSerialNumber: Long, arrayClassObjectId: Long, objects: LongArray) =
    visitors.forEach { it.visitObjectArrayDump(arrayObjectId, stackTraceSerialNumber, arrayClassObjectId, objects) }
  override fun visitPrimitiveArrayDump(arrayObjectId: Long, stackTraceSerialNumber: Long, numberOfElements: Long, elementType: Type) =
    visitors.forEach { it.visitPrimitiveArrayDump(arrayObjectId, stackTraceSerialNumber, numberOfElements, elementType) }
}
