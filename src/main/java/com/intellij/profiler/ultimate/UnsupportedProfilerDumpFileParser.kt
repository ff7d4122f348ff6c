/*
 * A parser that never parses: it always returns a Failure whose localized message names the file.
 */
package com.intellij.profiler.ultimate

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.profiler.api.Failure
import com.intellij.profiler.api.ProfilerDumpFileParser
import com.intellij.profiler.api.ProfilerDumpFileParsingResult
import java.io.File

object UnsupportedProfilerDumpFileParser : ProfilerDumpFileParser {
  override fun parse(file: File, indicator: ProgressIndicator): ProfilerDumpFileParsingResult {
    return Failure(profilerMessage("profiler.unsupported.snapshot", file.name))
  }

  /**
   * No help topic is offered for this failure.
   */
  override val helpId: String? = null
}
