package com.intellij.profiler.ultimate.jbonlymac

import com.intellij.profiler.model.ThreadInfo

/**
 * Maps a thread to whatever renameThread returns for its native id, looked up against the thread
 * list given at construction.
 */
internal class EventLogThreadRenamer(private val threads: List<ThreadInfo>) : (ThreadInfo) -> ThreadInfo {
  override fun invoke(thread: ThreadInfo): ThreadInfo = JVMDTraceProfilerProcess.renameThread(threads, thread.nativeId)
}
