/*
 * Connects async-profiler's collapsed format to the shared collapsed-dump parser base by supplying
 * its line parser and a Java-aware renderer for stack elements.
 */
package com.intellij.profiler.ultimate.async

import com.intellij.openapi.project.Project
import com.intellij.profiler.CollapsedDumpParser
import com.intellij.profiler.CollapsedProfilerDumpFileParserBase
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.ui.BaseCallStackElementRenderer
import com.intellij.profiler.ultimate.JavaCallStackElementRenderer

class AsyncProfilerFileParser(
  project: Project
) : CollapsedProfilerDumpFileParserBase(project) {
  override val helpId: String = "procedures.profiler"

  override fun createCollapsedParser(project: Project): CollapsedDumpParser<BaseCallStackElement> {
    // Fully qualified so the call reaches the top-level function; the unqualified name would
    // resolve to this override and recurse.
    return com.intellij.profiler.ultimate.async.createCollapsedParser(project)
  }

  override fun createStackElementRenderer(): BaseCallStackElementRenderer {
    return JavaCallStackElementRenderer.INSTANCE
  }
}
