// Stand-in for the IntelliJ Platform: ThreadDumper (the threads of this JVM, or given ThreadInfos, as jstack-style text)
package com.intellij.diagnostic

import java.io.Writer
import java.lang.management.LockInfo
import java.lang.management.ThreadInfo

object ThreadDumper {
  private val comparator = compareBy<ThreadInfo>({ !it.threadName.startsWith("AWT-EventQueue") }, { it.threadState != Thread.State.RUNNABLE },
                                                 { -it.stackTrace.size }, { it.threadName })

  /** Sorts [threads] in place: the event dispatch thread first, then runnable ones, deeper stacks first. */
  @JvmStatic
  fun sort(threads: Array<ThreadInfo>): Array<ThreadInfo> = threads.apply { sortWith(comparator) }

  @JvmStatic
  fun dumpThreadInfo(info: ThreadInfo, writer: Writer) {
    val state = info.threadState
    val sb = StringBuilder("\"").append(info.threadName).append("\"")
    if (info.isDaemon) sb.append(" daemon")
    sb.append(" prio=").append(info.priority).append(" tid=0x").append(java.lang.Long.toHexString(info.threadId)).append(" nid=0x0 ")
      .append(readableState(state)).append("\n")
    sb.append("     java.lang.Thread.State: ").append(state)
    info.lockInfo?.let { sb.append(" on ").append(lock(it)) }
    info.lockOwnerName?.let { sb.append(" owned by \"").append(it).append("\" Id=").append(info.lockOwnerId) }
    if (info.isSuspended) sb.append(" (suspended)")
    if (info.isInNative) sb.append(" (in native)")
    sb.append("\n")
    info.stackTrace.forEachIndexed { depth, frame ->
      sb.append("\tat ").append(frame).append("\n")
      if (depth == 0) info.lockInfo?.let {
        val how = when (state) {
          Thread.State.BLOCKED -> "waiting to lock"
          else -> if (frame.className == "jdk.internal.misc.Unsafe" && frame.methodName == "park") "parking to wait for" else "waiting on"
        }
        sb.append("\t- ").append(how).append(" ").append(lock(it)).append("\n")
      }
      info.lockedMonitors.filter { it.lockedStackDepth == depth }.forEach { sb.append("\t- locked ").append(lock(it)).append("\n") }
    }
    writer.write(sb.append("\n").toString())
  }

  private fun lock(lock: LockInfo) = "<0x" + Integer.toHexString(lock.identityHashCode) + "> (a " + lock.className + ")"

  private fun readableState(state: Thread.State) = when (state) {
    Thread.State.BLOCKED -> "waiting for monitor entry"
    Thread.State.WAITING, Thread.State.TIMED_WAITING -> "waiting on condition"
    Thread.State.RUNNABLE -> "runnable"
    Thread.State.NEW -> "new"
    Thread.State.TERMINATED -> "terminated"
  }
}
