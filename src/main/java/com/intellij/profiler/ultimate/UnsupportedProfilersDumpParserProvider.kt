/*
 * Registers the unsupported-snapshot parser for dumps that begin with either of two byte
 * signatures, so such files are reported instead of parsed.
 */
package com.intellij.profiler.ultimate

import com.intellij.openapi.project.Project
import com.intellij.profiler.api.ProfilerDumpFileParser
import com.intellij.profiler.api.SignatureBasedProfilerDumpParserProvider

class UnsupportedProfilersDumpParserProvider : SignatureBasedProfilerDumpParserProvider {

  override val id: String = "unsupported"

  override val name: String = profilerMessage("unsupported.profiler.snapshot.name")

  override val requiredFileExtension: String = ".nonexistentFormat"

  /**
   * Kotlin's toByteArray encodes as UTF-8, and both constants are ASCII, so each signature has one
   * byte per character.
   */
  override val supportedFileSignatures: List<ByteArray> = listOf(MAGIC_STRING_YK.toByteArray(), MAGIC_STRING_NB.toByteArray())

  /**
   * Every project gets the same stateless singleton parser.
   */
  override fun createParser(project: Project): ProfilerDumpFileParser = UnsupportedProfilerDumpFileParser

  companion object {
    private const val MAGIC_STRING_YK = "YOURKIT_FILE_60000"
    private const val MAGIC_STRING_NB = "nBpRoFiLeR"
  }
}
