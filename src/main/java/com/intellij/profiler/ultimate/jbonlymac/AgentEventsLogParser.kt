/*
 * Reads an agent event log one line at a time, adding compiled methods and thread records to lists
 * supplied by the caller and counting method unloads. Lines with an unrecognized event are
 * ignored. Any exception while parsing a line is logged and skipped, so later lines are still
 * read.
 */
package com.intellij.profiler.ultimate.jbonlymac

import com.intellij.profiler.LineByLineParser
import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.ultimate.model.JavaCachingStackElementReader

class AgentEventsLogParser internal constructor(private val threads: MutableList<ThreadInfo>,
                                                private val methods: MutableList<MemoryRangeWithData<CompiledMethod>>,
                                                private val reader: JavaCachingStackElementReader,
                                                private val process: JVMDTraceProfilerProcess) : LineByLineParser() {
  var unloads = 0

  // Each line has the form "<timestamp> <event> <data>"
  override fun consumeLine(line: String) {
    val timeStamp = line.substringBefore(' ')
    try {
      val event = line.substring(timeStamp.length + 1).substringBefore(' ')
      // For "12 thread: 5 main" the timestamp is "12", the event is "thread:" and data is "5
      // main"; a line with no space makes the substring call throw, which the catch below logs.
      val data = line.substring(timeStamp.length + 1 + event.length + 1)
      when (event) {
        "method_load:" -> methods.add(parseCompiledMethod(reader, data))
        "method_unload:" -> unloads++
        "thread:" -> threads.add(JVMDTraceProfilerProcess.parseThread(data))
      }
    }
    catch (e: Exception) {
      process.LOG.info("while parsing `$line`", e)
    }
  }
}
