/*
 * Lets the profiler diff compare and merge Java call stack frames. It applies to Java profiler
 * processes and to snapshots read by the JFR or async-profiler parsers. same decides whether two
 * frames match. combineSame then produces the merged frame, using the class name as
 * BaseJavaMethodCall.simplifyGeneratedClassName returns it.
 */
package com.intellij.profiler.ultimate.diff

import com.intellij.profiler.ProfilerDumpPanel
import com.intellij.profiler.ProfilerDumpParserProviderFinder
import com.intellij.profiler.ProfilerProcessPanel
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.profilerDumpParserProviders
import com.intellij.profiler.diff.ProfilerCallStackElementsCombiner
import com.intellij.profiler.ultimate.JavaProfilerProcess
import com.intellij.profiler.ultimate.async.AsyncProfilerDumpParserProvider
import com.intellij.profiler.ultimate.jfr.JFRDumpParserProvider
import com.intellij.profiler.ultimate.model.BaseJavaMethodCall

import java.io.File

internal class JavaProfilerCallStackElementsCombiner : ProfilerCallStackElementsCombiner() {
  override fun isApplicableTo(processPanel: ProfilerProcessPanel): Boolean = processPanel.getProfilerProcess() is JavaProfilerProcess

  override fun isApplicableTo(dumpPanel: ProfilerDumpPanel): Boolean {
    val snapshotFile = dumpPanel.snapshotFile
    // With no snapshot file, only the extension decides: "jfr" or "collapsed" qualify.
    if (snapshotFile == null) {
      return listOf("jfr", "collapsed").contains(dumpPanel.fileExtension)
    }
    // Otherwise the parser found among the registered providers decides, and a failed lookup means
    // not applicable.
    return when (val parserProvider = ProfilerDumpParserProviderFinder().findParserProvider(snapshotFile, profilerDumpParserProviders)) {
      is ProfilerDumpParserProviderFinder.Result.Failure -> false
      is ProfilerDumpParserProviderFinder.Result.Success -> parserProvider.provider is JFRDumpParserProvider || parserProvider.provider is AsyncProfilerDumpParserProvider
    }
  }

  override fun same(first: BaseCallStackElement, second: BaseCallStackElement): Boolean {
    // The structured comparison is used only when both frames are Java method calls. A mixed or
    // non-Java pair is compared by full name.
    return if (first is BaseJavaMethodCall && second is BaseJavaMethodCall) {
      // Class names are compared after simplification, so two classes that differ only in the part
      // simplification removes count as the same frame.
      first.formalDescriptor == second.formalDescriptor &&
      first.methodName == second.methodName &&
      getNameWithoutGeneratedSymbols(first) == getNameWithoutGeneratedSymbols(second) &&
      first.fullPackageName == second.fullPackageName
    }
    else {
      first.fullName() == second.fullName()
    }
  }

  override fun combineSame(first: BaseCallStackElement, second: BaseCallStackElement): BaseCallStackElement {
    // Non-Java frames come back unchanged. The second frame is never read, so the result keeps the
    // first frame's data.
    val method = first as? BaseJavaMethodCall ?: return first
    val reducedName = getNameWithoutGeneratedSymbols(method)
    // Copies only when simplification changed the class name, so an already simple frame is reused
    // as is.
    return if (method.className == reducedName) method else method.copyWithCustomName(reducedName)
  }

  private fun getNameWithoutGeneratedSymbols(element: BaseJavaMethodCall): String = BaseJavaMethodCall.simplifyGeneratedClassName(element.className)
}
