package com.intellij.profiler.api

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.profiler.compressed.CompressedDumpParsePolicy
import java.io.File

/** Reads a profiler dump file into data. */
interface ProfilerDumpFileParser {
  fun parse(file: File, indicator: ProgressIndicator): ProfilerDumpFileParsingResult

  val helpId: String?
}

/** Opens the dumps of one profiler: files with [requiredFileExtension] (without the dot). */
interface ProfilerDumpParserProvider {
  val id: String
  val name: String
  val requiredFileExtension: String

  fun createParser(project: Project): ProfilerDumpFileParser
}

/** A provider that also knows its files by their first bytes, whatever their extension. */
interface SignatureBasedProfilerDumpParserProvider : ProfilerDumpParserProvider {
  val supportedFileSignatures: List<ByteArray>
}

/** A provider that says what to do with its dumps when they are compressed (gzip, zip). */
interface CompressedDumpsAware {
  val parsePolicy: CompressedDumpParsePolicy
}

/** The dump parser providers plugin.xml registers. */
val PROFILER_DUMP_PARSER_PROVIDER_EP: ExtensionPointName<ProfilerDumpParserProvider> =
  ExtensionPointName("com.intellij.profiler.dumpParserProvider")

val profilerDumpParserProviders: List<ProfilerDumpParserProvider>
  get() = PROFILER_DUMP_PARSER_PROVIDER_EP.extensionList
