/*
 * Defines the hook that turns a failed run's context into the state shown to the user. The
 * built-in Default ignores the context and returns the no-dump error message with no extra
 * details.
 */
package com.intellij.profiler.ultimate

import com.intellij.profiler.api.ProfilerErrorWithContext
import com.intellij.profiler.api.ProfilerState

interface JavaProfilerTroubleshooter {
  fun analyzeAndReport(errorContext: JavaProfilerErrorContext): ProfilerState

  /**
   * Reports that no dump file was produced.
   */
  class Default : JavaProfilerTroubleshooter {
    override fun analyzeAndReport(errorContext: JavaProfilerErrorContext): ProfilerState {
      val text = profilerMessage("jfr.error.no.dump.file.message")
      return ProfilerErrorWithContext(text, emptyArray())
    }
  }
}
