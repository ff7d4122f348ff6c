/*
 * Recognizes HPROF dumps by their file extension and two accepted leading signatures. It hands out
 * a new HprofFileParser for each parse and says that compressed dumps are not parsed directly.
 */
package com.intellij.profiler.ultimate.hprof

import com.intellij.openapi.project.Project
import com.intellij.profiler.api.CompressedDumpsAware
import com.intellij.profiler.api.ProfilerDumpFileParser
import com.intellij.profiler.api.SignatureBasedProfilerDumpParserProvider
import com.intellij.profiler.compressed.CompressedDumpParsePolicy
import com.intellij.profiler.ultimate.profilerMessage

class HProfDumpParserProvider : SignatureBasedProfilerDumpParserProvider,
                                CompressedDumpsAware {
  override val id get() = "hprof.readWrite"
  override val name: String = profilerMessage("hprof.dump.name")
  override val requiredFileExtension get() = "hprof"
  /**
   * ISO_8859_1 maps each character to exactly one byte, so these arrays can be compared byte for
   * byte with the start of a file.
   */
  override val supportedFileSignatures: List<ByteArray> =
    listOf("JAVA PROFILE 1.0.2", // uncompressed HPROF
           "JAVA PROFILE 1.0.1") // uncompressed HPROF
      .map { it.toByteArray(Charsets.ISO_8859_1) }

  override fun createParser(project: Project): ProfilerDumpFileParser {
    return HprofFileParser()
  }

  /**
   * Compressed dumps must be unpacked by the user before they can be opened.
   */
  override val parsePolicy: CompressedDumpParsePolicy
    get() = CompressedDumpParsePolicy.RequireManualExtraction

}
