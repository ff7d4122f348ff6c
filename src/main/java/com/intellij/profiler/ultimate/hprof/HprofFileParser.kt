/*
 * Parses an HPROF file into HprofProfilerData. It first checks the file header against the
 * accepted versions, then loads the dump's general info while reporting progress. Read or format
 * failures still return Success, with the exception attached. HprofProfilerData then counts as
 * empty and shows the error text. Control-flow exceptions release the dump and are rethrown.
 */
package com.intellij.profiler.ultimate.hprof

import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.Disposer
import com.intellij.profiler.api.ProfilerDumpFileParser
import com.intellij.profiler.api.ProfilerDumpFileParsingResult
import com.intellij.profiler.api.Success
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.hprof.impl.HprofDump
import com.intellij.profiler.ultimate.hprof.ui.ProgressBarWatcherVisitor
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.nio.charset.StandardCharsets

class HprofFileParser : ProfilerDumpFileParser {

  override val helpId: String
    get() = "profiler.hprof"

  override fun parse(file: File, indicator: ProgressIndicator): ProfilerDumpFileParsingResult {
    val path = file.toPath()

    val hprof = HprofDump(path)

    indicator.isIndeterminate = false
    indicator.text = profilerMessage("hprof.status.parse")

    try {
      // Check magic number and, if not okay, provide decent error.
      val headers = arrayOf<String>(
        "JAVA PROFILE 1.0.2",  // Uncompressed
        "JAVA PROFILE 1.0.1"  // Uncompressed
      )
      // Both headers are 18 characters long, so exactly 18 bytes are read and compared.
      val headerBufferSize = headers.maxOf { it.length }

      DataInputStream(FileInputStream(file)).use { dis ->
        val headerBytes = ByteArray(headerBufferSize)
        // A file shorter than the buffer leaves its tail as zero bytes, so the header check below
        // fails.
        dis.read(headerBytes)
        val readHeader = String(headerBytes, StandardCharsets.UTF_8)
        // Only an exact match with one of the two strings passes.
        if (!headers.any { it == readHeader }) {
          return Success(
            HprofProfilerData(hprof, IllegalArgumentException(profilerMessage("hprof.load.error.unsupportedFormat", readHeader))))
        }
      }

      hprof.loadGeneralInfo(indicator,
                            ProgressBarWatcherVisitor(path, indicator))
    }
    catch (e: Exception) {
      // These exceptions, such as cancellation, must propagate. No result will own the dump, so it
      // is disposed here.
      if (e is ControlFlowException) {
        Disposer.dispose(hprof)
        throw e
      }
      // The error is logged and still returned, so the user sees it in the empty-data panel.
      Logger.getInstance(HprofFileParser::class.java).error(e)
      return Success(HprofProfilerData(hprof, e))
    }
    return Success(HprofProfilerData(hprof))
  }
}
