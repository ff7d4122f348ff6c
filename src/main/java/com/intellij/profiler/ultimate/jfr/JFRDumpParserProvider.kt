/*
 * Registers Java Flight Recorder recordings as a profiler dump type. A file is recognized by the
 * jfr extension and by leading bytes that match the encoded signature string, and each parse
 * creates a new JFRFileParser for the project. The Allow policy also accepts compressed dumps and
 * uses the same parser constructor for them.
 */
package com.intellij.profiler.ultimate.jfr

import com.intellij.openapi.project.Project
import com.intellij.profiler.api.CompressedDumpsAware
import com.intellij.profiler.api.ProfilerDumpFileParser
import com.intellij.profiler.api.SignatureBasedProfilerDumpParserProvider
import com.intellij.profiler.compressed.CompressedDumpParsePolicy
import com.intellij.profiler.ultimate.profilerMessage

@Suppress("UnstableApiUsage")
class JFRDumpParserProvider : SignatureBasedProfilerDumpParserProvider, CompressedDumpsAware {
  override val id = "Java Flight Recorder Dump"
  override val name = profilerMessage("jfr.dump.name")
  override val requiredFileExtension = "jfr"
  override val supportedFileSignatures: List<ByteArray> = listOf("FLR\u0000".toByteArray())
  override fun createParser(project: Project): ProfilerDumpFileParser = JFRFileParser(project)
  override val parsePolicy = CompressedDumpParsePolicy.Allow(::JFRFileParser)
}
