package com.intellij.profiler.api

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.profiler.DummyCallTreeBuilder
import com.intellij.profiler.model.ThreadInfo
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** Writes a profiling result to a file; [dumpFileName] (no extension) is made of [name] and the time of [timestampMs]. */
abstract class ProfilerDumpWriterBase(val name: String, val timestampMs: Long, val fileExtension: String?) {
  val dumpFileName: String = name.replace(Regex("[/\\\\:*?\"<>|]"), "_") + "_" + SimpleDateFormat("yyyy_MM_dd_HHmmss").format(Date(timestampMs))

  abstract fun writeDump(outputFile: File, indicator: ProgressIndicator)
}

/** Saves a dump that already is a file by copying it. */
class CopyFileDumpWriter(private val dump: File, name: String, timestampMs: Long, fileExtension: String) :
  ProfilerDumpWriterBase(name, timestampMs, fileExtension) {
  override fun writeDump(outputFile: File, indicator: ProgressIndicator) {
    dump.copyTo(outputFile, overwrite = true)
  }
}

/** Saves a call tree as collapsed stacks: one line "[thread];root;...;leaf value" per stack with a self value. */
class CollapsedProfilerDumpWriter(
  private val builder: DummyCallTreeBuilder<BaseCallStackElement>,
  name: String,
  timestampMs: Long,
  private val elementToString: (BaseCallStackElement) -> String,
  private val threadToString: (ThreadInfo) -> String
) : ProfilerDumpWriterBase(name, timestampMs, "collapsed") {
  override fun writeDump(outputFile: File, indicator: ProgressIndicator) {
    outputFile.bufferedWriter().use { out ->
      builder.forEachStack { thread, stack, value ->
        indicator.checkCanceled()
        out.append(threadToString(thread))
        for (element in stack) out.append(';').append(elementToString(element))
        out.append(' ').append(value.toString()).append('\n')
      }
    }
  }
}
