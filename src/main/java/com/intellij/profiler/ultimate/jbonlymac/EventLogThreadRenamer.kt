package com.intellij.profiler.ultimate.jbonlymac

import com.intellij.profiler.model.ThreadInfo

internal class JVMDTraceProfilerProcessPostProcessDataAnalyzedTreeClosure1x2(private val threads: List<ThreadInfo>) : (ThreadInfo) -> ThreadInfo {
  override fun invoke(thread: ThreadInfo): ThreadInfo = JVMDTraceProfilerProcess.renameThread(threads, thread.nativeId)
}
