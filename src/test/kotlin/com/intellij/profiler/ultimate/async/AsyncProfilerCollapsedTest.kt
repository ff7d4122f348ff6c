/*
 * Parses collapsed-stack text with the AsyncProfilerDumpParserProvider found among the registered
 * providers, then inspects the per-thread call trees it builds. The tests cover thread naming,
 * summed counts, frame-name suffixes and the split between Java and native frames. The second test
 * also feeds CRLF line endings and malformed lines, which must be skipped.
 */
package com.intellij.profiler.ultimate.async

import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.profiler.DummyCallTreeBuilder
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.NewCallTreeOnlyProfilerData
import com.intellij.profiler.api.Success
import com.intellij.profiler.api.profilerDumpParserProviders
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.NativeCall
import com.intellij.profiler.newTestProject
import com.intellij.profiler.paths
import com.intellij.profiler.ultimate.model.JavaMethodCall
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** async-profiler's collapsed stacks read by the registered AsyncProfilerDumpParserProvider. */
class AsyncProfilerCollapsedTest {
  private val project = newTestProject()

  private fun parse(text: String): DummyCallTreeBuilder<BaseCallStackElement> {
    // The file is removed when the JVM exits.
    val file = File.createTempFile("stacks", ".collapsed").apply { deleteOnExit(); writeText(text) }
    val provider = profilerDumpParserProviders.single { it is AsyncProfilerDumpParserProvider }
    // The casts fail the test if parsing does not succeed or yields anything other than a bare
    // call-tree builder.
    val result = provider.createParser(project).parse(file, EmptyProgressIndicator()) as Success
    return (result.data as NewCallTreeOnlyProfilerData).builder
  }

  @Test
  fun `collapsed stacks give one call tree per thread with the counts and Java methods`() {
    val builder = parse("""
      [main tid=11];java/lang/Thread.run;com/a/App.work_[j];com/a/App.leaf_[i] 4
      [main tid=11];java/lang/Thread.run;com/a/App.work_[j] 1
      [tid=12];com/a/App.work 2
    """.trimIndent())
    // A [main tid=11] prefix becomes "main (11)", while a prefix with only a tid reads "id=12".
    // Counts add per thread, so 4 + 1 = 5.
    assertEquals(mapOf("main (11)" to 5L, "id=12" to 2L), builder.threads.entries.associate { it.key.toString() to it.value.value })
    val main = builder.threads.entries.first { it.key.toString() == "main (11)" }.value
    // The _[j] and _[i] suffixes are dropped from frame names, and slashes become dots.
    assertEquals(mapOf("java.lang.Thread.run" to 5L, "java.lang.Thread.run;com.a.App.work" to 5L,
                       "java.lang.Thread.run;com.a.App.work;com.a.App.leaf" to 4L), main.paths())
    val work = main.children.single().children.single().data!!.call as JavaMethodCall
    // Package, class and method are split out of com/a/App.work.
    assertEquals(listOf("com.a", "App", "work"), listOf(work.fullPackageName, work.className, work.methodName))
  }

  @Test
  fun `frames are told apart, threads only lead a stack, other lines are skipped`() {
    val builder = parse("""
      [pool-1 worker];[unknown];JavaThread::run();/usr/lib/libc.so.6;do_syscall_64_[k] 2
      com/a/App${'$'}Inner.run_[1];__GI___libc_write 3
      not a stack line
      a;b 5x

    """.trimIndent().replace("\n", "\r\n"))
    // Only a leading bracket names a thread: [pool-1 worker] does, [unknown] further in stays a
    // frame, and a line with no leading bracket goes to All threads. "not a stack line", the count
    // "5x" and the blank line add nothing.
    assertEquals(mapOf("pool-1 worker" to 2L, "All threads" to 3L), builder.threads.entries.associate { it.key.toString() to it.value.value })
    fun CallTreeNode<BaseCallStackElement>.calls(): List<BaseCallStackElement> = children.flatMap { listOf(it.data!!.call) + it.calls() }
    // Native frames keep their names apart from the _[k] suffix, while a slashed name ending in
    // _[1] is read as a Java method, its $ inner class included.
    assertEquals(mapOf("[unknown]" to NativeCall::class, "JavaThread::run()" to NativeCall::class, "/usr/lib/libc.so.6" to NativeCall::class,
                       "do_syscall_64" to NativeCall::class, "com.a.App\$Inner.run" to JavaMethodCall::class,
                       "__GI___libc_write" to NativeCall::class),
                 builder.buildMergedTree().calls().associate { it.fullName() to it::class })
  }
}
