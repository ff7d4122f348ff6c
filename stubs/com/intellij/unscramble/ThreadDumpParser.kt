// Stand-in for the IntelliJ Platform: ThreadState and ThreadDumpParser (parses jstack-style thread dumps)
package com.intellij.unscramble

class ThreadState(val name: String, val state: String) {
  var stackTrace: String = ""
    private set
  var isEmptyStackTrace: Boolean = true
    private set
  /** The java.lang.Thread.State (RUNNABLE, WAITING, ...), if the dump has it. */
  var javaThreadState: String? = null
  /** What the thread does in that state, e.g. "parking" or "sleeping". */
  var threadStateDetail: String? = null
  var isDaemon: Boolean = false
  /** The lock (`<0x...>`) the thread waits for, if any. */
  var waitingFor: String? = null
  /** The locks (`<0x...>`) the thread holds. */
  val lockedMonitors: MutableSet<String> = LinkedHashSet()
  private val awaiting = LinkedHashSet<ThreadState>()
  var isDeadlocked: Boolean = false
    private set

  val awaitingThreads: Set<ThreadState> get() = awaiting

  fun setStackTrace(stackTrace: String, isEmpty: Boolean) {
    this.stackTrace = stackTrace
    isEmptyStackTrace = isEmpty
  }

  fun addWaitingThread(thread: ThreadState) { awaiting.add(thread) }
  fun addDeadlockedThread(thread: ThreadState) { isDeadlocked = true; thread.isDeadlocked = true }

  override fun toString() = name
}

object ThreadDumpParser {
  private val header = Regex("^\"(.*)\"(.*)$")
  private val threadState = Regex("^\\s*java\\.lang\\.Thread\\.State: (\\w+)(?: \\(([^)]*)\\))?(.*)$")
  private val lock = Regex("<([^>]+)>")
  private val waitLine = Regex("^\\s*- (waiting to lock|parking to wait for|waiting on|waiting to re-lock in wait\\(\\))\\s*<([^>]+)>")
  private val lockedLine = Regex("^\\s*- locked\\s*<([^>]+)>")

  /** The threads of a thread dump as jstack or ThreadDumper writes it, in the dump's order, with who waits for whom. */
  @JvmStatic
  fun parse(threadDump: String): List<ThreadState> {
    val threads = ArrayList<ThreadState>()
    var lines: MutableList<String>? = null
    fun finish() {
      val block = lines ?: return
      while (block.isNotEmpty() && block.last().isBlank()) block.removeAt(block.size - 1)
      threads.add(parseThread(block))
      lines = null
    }
    for (line in threadDump.lines()) {
      if (line.startsWith("Found ") && "deadlock" in line) break // jstack's deadlock report repeats the threads
      when {
        line.startsWith("\"") -> { finish(); lines = mutableListOf(line) }
        line.isNotEmpty() && !line[0].isWhitespace() -> finish()
        else -> lines?.add(line)
      }
    }
    finish()
    linkWaiters(threads)
    return threads
  }

  private fun parseThread(block: List<String>): ThreadState {
    val match = header.find(block[0])
    val name = match?.groupValues?.get(1) ?: block[0]
    val rest = match?.groupValues?.get(2).orEmpty()
    val state = Regex("nid=\\S+\\s+([^\\[]*)").find(rest)?.groupValues?.get(1)?.trim()?.ifEmpty { null } ?: "unknown"
    return ThreadState(name, state).apply {
      isDaemon = Regex("\\sdaemon(\\s|$)").containsMatchIn(rest)
      for (line in block.drop(1)) {
        threadState.find(line)?.let { m ->
          javaThreadState = m.groupValues[1]
          threadStateDetail = m.groupValues[2].ifEmpty { null }
          if (waitingFor == null && " on " in m.groupValues[3]) waitingFor = lock.find(m.groupValues[3])?.groupValues?.get(1)
        }
        waitLine.find(line)?.let { if (waitingFor == null) waitingFor = it.groupValues[2] }
        lockedLine.find(line)?.let { lockedMonitors.add(it.groupValues[1]) }
      }
      setStackTrace(block.joinToString("\n"), block.none { it.trimStart().startsWith("at ") })
    }
  }

  private fun linkWaiters(threads: List<ThreadState>) {
    val owners = HashMap<String, ThreadState>()
    for (thread in threads) thread.lockedMonitors.forEach { owners[it] = thread }
    fun ownerOf(thread: ThreadState) = thread.waitingFor?.let(owners::get)?.takeIf { it !== thread }
    for (thread in threads) ownerOf(thread)?.addWaitingThread(thread)
    for (thread in threads) {
      // a deadlock: following the owners of the awaited locks leads back to the thread
      var current = ownerOf(thread)
      val seen = HashSet<ThreadState>()
      while (current != null && seen.add(current)) {
        if (current === thread) { thread.addDeadlockedThread(ownerOf(thread)!!); break }
        current = ownerOf(current)
      }
    }
  }
}
