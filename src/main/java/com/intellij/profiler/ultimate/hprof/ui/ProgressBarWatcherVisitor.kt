/*
 * Counts the class, instance and array records the parser visits and, every 4096 of them, checks
 * for cancellation and reports progress. Progress is the parser's offset over the file size,
 * divided by parts, so the pass fills only the first 1/parts of the bar. Other kinds of record do
 * not tick.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.diagnostic.hprof.parser.HProfVisitor
import com.intellij.diagnostic.hprof.parser.InstanceFieldEntry
import com.intellij.diagnostic.hprof.parser.StaticFieldEntry
import com.intellij.diagnostic.hprof.parser.Type
import com.intellij.openapi.progress.ProgressIndicator
import java.nio.ByteBuffer
import java.nio.file.Path

/** Shows how far a pass over the dump at [path] is as the first 1/[parts] of [indicator]; stops the pass when it is canceled. */
class ProgressBarWatcherVisitor(private val path: Path, private val indicator: ProgressIndicator, private val parts: Int = 1) : HProfVisitor() {
  private var records = 0

  private fun tick() {
    // Masking with 0xFFF makes this true once every 4096 records, so the checks cost little; with
    // parts = 2 and the parser halfway through the file, the fraction becomes 0.25.
    if ((++records and 0xFFF) == 0) {
      // Throws when the indicator is canceled, which ends the parser's pass from inside the
      // visitor.
      indicator.checkCanceled()
      indicator.fraction = parser.offset.toDouble() / parser.fileSize / parts
    }
  }

  override fun visitClassDump(classId: Long, stackTraceSerialNumber: Long, superClassId: Long, classloaderClassId: Long, instanceSize: Long,
                              staticFields: Array<StaticFieldEntry>, instanceFields: Array<InstanceFieldEntry>) = tick()
  override fun visitInstanceDump(objectId: Long, stackTraceSerialNumber: Long, classObjectId: Long, bytes: ByteBuffer) = tick()
  override fun visitObjectArrayDump(arrayObjectId: Long, stackTraceSerialNumber: Long, arrayClassObjectId: Long, objects: LongArray) = tick()
  override fun visitPrimitiveArrayDump(arrayObjectId: Long, stackTraceSerialNumber: Long, numberOfElements: Long, elementType: Type) = tick()
}
