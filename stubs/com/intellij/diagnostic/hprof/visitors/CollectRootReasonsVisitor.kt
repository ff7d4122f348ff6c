// Stand-in for the IntelliJ Platform: collects the GC roots of an HPROF file and why each is a root (com.intellij.diagnostic.hprof)
package com.intellij.diagnostic.hprof.visitors

import com.intellij.diagnostic.hprof.classstore.ThreadInfo
import com.intellij.diagnostic.hprof.parser.HProfVisitor
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap

class RootReason(val description: String)

class CollectRootReasonsVisitor(private val threads: Long2ObjectMap<ThreadInfo>) : HProfVisitor() {
  val roots: Long2ObjectMap<RootReason> = Long2ObjectOpenHashMap()

  private fun add(id: Long, description: String) {
    if (id != 0L && !roots.containsKey(id)) roots.put(id, RootReason(description))
  }

  private fun frame(thread: Long, frame: Long): String =
    threads[thread]?.frames?.getOrNull(frame.toInt())?.let { " at $it" } ?: ""

  override fun visitRootUnknown(objectId: Long) = add(objectId, "Unknown")
  override fun visitRootGlobalJNI(objectId: Long, jniGlobalRefId: Long) = add(objectId, "Global JNI")
  override fun visitRootLocalJNI(objectId: Long, threadSerialNumber: Long, frameNumber: Long) =
    add(objectId, "Local JNI" + frame(threadSerialNumber, frameNumber))
  override fun visitRootJavaFrame(objectId: Long, threadSerialNumber: Long, frameNumber: Long) =
    add(objectId, "Java frame" + frame(threadSerialNumber, frameNumber))
  override fun visitRootNativeStack(objectId: Long, threadSerialNumber: Long) = add(objectId, "Native stack")
  override fun visitRootStickyClass(objectId: Long) = add(objectId, "Sticky class")
  override fun visitRootThreadBlock(objectId: Long, threadSerialNumber: Long) = add(objectId, "Thread block")
  override fun visitRootMonitorUsed(objectId: Long) = add(objectId, "Monitor used")
  override fun visitRootThreadObject(objectId: Long, threadSerialNumber: Long, stackTraceSerialNumber: Long) = add(objectId, "Thread object")
}
