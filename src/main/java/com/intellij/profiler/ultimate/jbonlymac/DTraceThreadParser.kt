package com.intellij.profiler.ultimate.jbonlymac

import com.intellij.profiler.model.NativeThread
import com.intellij.profiler.model.ThreadInfo

internal object JVMDTraceProfilerProcessCreateDumpParserClosure : (String) -> ThreadInfo {
  override fun invoke(id: String): ThreadInfo = NativeThread.fromId(id)
}
