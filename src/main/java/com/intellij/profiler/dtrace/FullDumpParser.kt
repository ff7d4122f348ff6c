package com.intellij.profiler.dtrace

import com.intellij.profiler.DummyCallTreeBuilder
import com.intellij.profiler.LineByLineParser
import com.intellij.profiler.model.ThreadInfo

/**
 * Reads DTrace's printed aggregation of `@[tid, ustack()] = count()`: entries separated by blank lines, each a thread id line,
 * the frames (top first, one per line) and the count as the last line.
 */
class FullDumpParser<T>(private val parseThread: (String) -> ThreadInfo, private val parseFrame: (String) -> T) : LineByLineParser() {
  val builder: DummyCallTreeBuilder<T> = DummyCallTreeBuilder()
  private val entry = ArrayList<String>()
  private val frames = HashMap<String, T>()
  private val threads = HashMap<String, ThreadInfo>()

  override fun consumeLine(line: String) {
    val text = line.trim()
    if (text.isEmpty()) flush() else entry.add(text)
  }

  override fun finish() = flush()

  private fun flush() {
    if (entry.size >= 2) {
      val count = entry.last().toLongOrNull()
      if (count != null) {
        val thread = threads.getOrPut(entry.first()) { parseThread(entry.first()) }
        val stack = entry.subList(1, entry.size - 1).asReversed().map { frames.getOrPut(it) { parseFrame(it) } }
        builder.addStack(thread, stack, count)
      }
    }
    entry.clear()
  }
}
