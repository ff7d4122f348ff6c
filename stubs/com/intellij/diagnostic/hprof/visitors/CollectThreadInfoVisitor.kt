// Stand-in for the IntelliJ Platform: collects the threads' stack traces of an HPROF file (com.intellij.diagnostic.hprof)
package com.intellij.diagnostic.hprof.visitors

import com.intellij.diagnostic.hprof.classstore.ThreadInfo
import com.intellij.diagnostic.hprof.parser.HProfVisitor
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap

/** Fills [threadsMap] (thread serial number -> stack) and [stringIdMap] (string id -> string). */
class CollectThreadInfoVisitor(private val threadsMap: Long2ObjectMap<ThreadInfo>,
                               private val stringIdMap: Long2ObjectMap<String>) : HProfVisitor() {
  private val classNames = Long2LongOpenHashMap()
  private val frames = Long2ObjectOpenHashMap<String>()

  override fun visitStringInUTF8(id: Long, s: String) {
    stringIdMap.put(id, s)
  }

  override fun visitLoadClass(classSerialNumber: Long, classObjectId: Long, stackSerialNumber: Long, classNameStringId: Long) {
    classNames.put(classSerialNumber, classNameStringId)
  }

  override fun visitStackFrame(stackFrameId: Long, methodNameStringId: Long, methodSignatureStringId: Long, sourceFilenameStringId: Long,
                               classSerialNumber: Long, lineNumber: Int) {
    val cls = stringIdMap[classNames[classSerialNumber]]?.replace('/', '.') ?: "<unknown>"
    val source = stringIdMap[sourceFilenameStringId]
    val location = when {
      lineNumber == -3 -> "Native Method"
      source == null -> "Unknown Source"
      lineNumber > 0 -> "$source:$lineNumber"
      else -> source
    }
    frames.put(stackFrameId, "$cls.${stringIdMap[methodNameStringId]}($location)")
  }

  override fun visitStackTrace(stackTraceSerialNumber: Long, threadSerialNumber: Long, numberOfFrames: Int, stackFrameIds: LongArray) {
    if (threadSerialNumber != 0L) {
      threadsMap.put(threadSerialNumber, ThreadInfo(stackFrameIds.map { frames[it] ?: "<unknown frame>" }))
    }
  }
}
