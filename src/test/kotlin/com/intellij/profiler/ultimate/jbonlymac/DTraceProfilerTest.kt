package com.intellij.profiler.ultimate.jbonlymac

import com.intellij.profiler.dtrace.FullDumpParser
import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.paths
import com.intellij.profiler.unsafe
import com.intellij.profiler.ultimate.model.JavaCachingStackElementReader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * The DTrace profiler's data path: DTrace's `@[tid, ustack()] = count()` output read by the process's dump parser, the agent's
 * events log by its log parser, then the process's post-processing (JIT addresses to Java methods, thread names).
 * The process itself needs sudo, dtrace and the macOS agent, so its parts are joined here as createDumpParser,
 * onDTraceStopped and postProcessData join them.
 */
class DTraceProfilerTest {
  // the events log parser uses the process only to log bad lines
  private val process = unsafe.allocateInstance(JVMDTraceProfilerProcess::class.java) as JVMDTraceProfilerProcess

  /** The call tree of each thread, as paths to their values. */
  private fun callTree(dtraceOutput: String, eventsLog: String): Map<String, Map<String, Long>> {
    val reader = JavaCachingStackElementReader()
    // The stack parser and the log parser share one reader.
    val parser = FullDumpParser(DTraceThreadParser, DTraceStackElementParser(reader))
    parser.readText(dtraceOutput)
    val threads = mutableListOf<ThreadInfo>()
    val methods = mutableListOf<MemoryRangeWithData<CompiledMethod>>()
    // The log parser fills threads, and methods with the loaded code ranges that the resolver maps
    // addresses into.
    AgentEventsLogParser(threads, methods, reader, process).readText(eventsLog)
    return parser.builder.apply {
      transformTreeElements(CompiledMethodResolver(MemoryRangesStorage(methods, 500), CallsMappingStatistics()))
      renameThreads(EventLogThreadRenamer(threads))
    }.threads.entries.associate { it.key.toString() to it.value.paths() }
  }

  @Test
  fun `DTrace stacks and the agent's log give a call tree of Java methods per Java thread`() {
    // Frames are listed leaf first. 0x2010 falls in the code loaded at 2000, which is outer with
    // inlined inside it, and is called from 0x1004 in main under JavaMain. main totals 5 + 2 = 7.
    val dtrace = """

              101
                    0x2010
                    0x1004
                    libjvm.dylib`JavaMain+0x12
                     5

              101
                    0x1050
                    libjvm.dylib`JavaMain+0x12
                     2
    """.trimIndent()
    val log = """
      1000 thread: 101 0x7000 java: main
      1001 method_load: 1000 100 com/a/App.main
      1002 method_load: 2000 80 com/a/App.outer;com/a/App.inlined
    """.trimIndent()
    // The log names thread 101 "main". The +0x12 offset is dropped and ` becomes !.
    assertEquals(mapOf("main (101)" to mapOf(
      "libjvm.dylib!JavaMain" to 7L,
      "libjvm.dylib!JavaMain;com.a.App.main" to 7L,
      "libjvm.dylib!JavaMain;com.a.App.main;com.a.App.outer" to 5L,
      "libjvm.dylib!JavaMain;com.a.App.main;com.a.App.outer;com.a.App.inlined" to 5L)), callTree(dtrace, log))
  }

  @Test
  fun `reloaded code, addresses outside compiled code, unknown and native threads, bad and truncated log lines`() {
    // Thread 10 has no count line and yields nothing. 0x3000 is outside all loaded code and stays
    // an address. 0x2010 maps to New.run, loaded last at 2000, while 0x2020 maps to Old.run.
    val dtrace = """
      7
            0x2010
            0x3000
            libsystem_c.dylib`write+0x4
             1

      8
            0x2020
             2

      9
            0x2000
             3

      10
            0x2000
    """.trimIndent()
    // Thread 8 takes its last name, while threads 7 and 9 stay unnamed. The "61" line and the line
    // with the "zz" address are skipped.
    val log = """
      1 thread: 7 0x1 native: 7
      2 thread: 8 0x2 java: old name
      3 thread: 8 0x3 java: pool worker 1
      4 thread: 9 0x4 green: odd
      5 method_load: 2000 100 com/a/Old.run
      6 method_unload: 2000 100 com/a/Old.run
      61
      7 method_load: 2000 20 com/a/New.run
      8 method_load: zz 10 com/a/Bad.run
    """.trimIndent()
    assertEquals(mapOf(
      "7" to mapOf("libsystem_c.dylib!write" to 1L, "libsystem_c.dylib!write;0x3000" to 1L, "libsystem_c.dylib!write;0x3000;com.a.New.run" to 1L),
      "pool worker 1 (8)" to mapOf("com.a.Old.run" to 2L),
      "9" to mapOf("com.a.New.run" to 3L)), callTree(dtrace, log))
  }
}
