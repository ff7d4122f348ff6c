// Stand-in for the IntelliJ Platform: HPROF event visitor (com.intellij.diagnostic.hprof)
package com.intellij.diagnostic.hprof.parser

import java.nio.ByteBuffer

/** Receives the records of an HPROF file from [HProfEventBasedParser.accept]; [parser] tells the current record's place. */
open class HProfVisitor {
  lateinit var parser: HProfEventBasedParser

  open fun preVisit() {}
  open fun postVisit() {}
  open fun visitStringInUTF8(id: Long, s: String) {}
  open fun visitLoadClass(classSerialNumber: Long, classObjectId: Long, stackSerialNumber: Long, classNameStringId: Long) {}
  open fun visitStackFrame(stackFrameId: Long, methodNameStringId: Long, methodSignatureStringId: Long, sourceFilenameStringId: Long,
                           classSerialNumber: Long, lineNumber: Int) {}
  open fun visitStackTrace(stackTraceSerialNumber: Long, threadSerialNumber: Long, numberOfFrames: Int, stackFrameIds: LongArray) {}
  open fun visitRootUnknown(objectId: Long) {}
  open fun visitRootGlobalJNI(objectId: Long, jniGlobalRefId: Long) {}
  open fun visitRootLocalJNI(objectId: Long, threadSerialNumber: Long, frameNumber: Long) {}
  open fun visitRootJavaFrame(objectId: Long, threadSerialNumber: Long, frameNumber: Long) {}
  open fun visitRootNativeStack(objectId: Long, threadSerialNumber: Long) {}
  open fun visitRootStickyClass(objectId: Long) {}
  open fun visitRootThreadBlock(objectId: Long, threadSerialNumber: Long) {}
  open fun visitRootMonitorUsed(objectId: Long) {}
  open fun visitRootThreadObject(objectId: Long, threadSerialNumber: Long, stackTraceSerialNumber: Long) {}
  open fun visitClassDump(classId: Long, stackTraceSerialNumber: Long, superClassId: Long, classloaderClassId: Long, instanceSize: Long,
                          staticFields: Array<StaticFieldEntry>, instanceFields: Array<InstanceFieldEntry>) {}
  open fun visitInstanceDump(objectId: Long, stackTraceSerialNumber: Long, classObjectId: Long, bytes: ByteBuffer) {}
  open fun visitObjectArrayDump(arrayObjectId: Long, stackTraceSerialNumber: Long, arrayClassObjectId: Long, objects: LongArray) {}
  open fun visitPrimitiveArrayDump(arrayObjectId: Long, stackTraceSerialNumber: Long, numberOfElements: Long, elementType: Type) {}
}
