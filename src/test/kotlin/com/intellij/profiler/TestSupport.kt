package com.intellij.profiler

import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.ProfilerData
import com.intellij.profiler.api.ProfilerDumpFileParsingResult
import com.intellij.profiler.api.ProfilerDumpParserProvider
import com.intellij.profiler.api.profilerDumpParserProviders
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.ultimate.jfr.JFRProfilerData
import com.intellij.profiler.ultimate.jfr.events.JfrEventGroup
import com.intellij.profiler.ultimate.model.BaseJavaMethodCall
import com.sun.management.HotSpotDiagnosticMXBean
import java.awt.Component
import java.awt.Container
import java.io.File
import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities
import javax.tools.ToolProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import sun.misc.Unsafe

/** A project in a fresh temporary folder. */
fun newTestProject(): Project = ProjectManager.getInstance().openProject(Files.createTempDirectory("profiler-test"))

/** Waits (up to [seconds]) until [get], run on the EDT, gives a value. */
fun <T : Any> awaitOnEdt(what: () -> String = { "" }, seconds: Int = 20, get: () -> T?): T {
  // The L makes this Long arithmetic. 20 s is 20_000_000_000 ns, which is beyond Int.MAX_VALUE.
  val end = System.nanoTime() + seconds * 1_000_000_000L
  while (true) {
    var value: T? = null
    // get runs on the EDT and invokeAndWait blocks until it is done, so value is set afterwards.
    // This must not be called from the EDT, where invokeAndWait throws.
    SwingUtilities.invokeAndWait { value = get() }
    value?.let { return it }
    // The deadline is checked only after a try, so a value that is ready at once is returned even
    // with seconds = 0.
    if (System.nanoTime() > end) fail<Unit>("timed out after $seconds s ${what()}")
    Thread.sleep(50)
  }
}

/** [c] and all the components inside it, depth first. */
fun all(c: Component): Sequence<Component> = sequence { yield(c); if (c is Container) c.components.forEach { yieldAll(all(it)) } }

/** Runs [block] with the notifications shown meanwhile collected in the list it gets. */
fun <T> withNotifications(block: (List<Notification>) -> T): T {
  // The list can be read by the block while notifications are being added.
  val notes = CopyOnWriteArrayList<Notification>()
  val listener = Notifications { notes.add(it) }
  Notifications.Bus.listeners.add(listener)
  try {
    return block(notes)
  }
  finally {
    // The listener is removed in finally, so a failing block does not leave it collecting for
    // later tests.
    Notifications.Bus.listeners.remove(listener)
  }
}

/** Compiles the Java class [name] from [source] into a fresh temporary folder, which it returns. */
fun compileJava(name: String, source: String): File = Files.createTempDirectory(name).toFile().also { dir ->
  val file = File(dir, "$name.java").apply { writeText(source) }
  // The compiler returns 0 on success. Class files go to the same folder as the source.
  assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.path, file.path))
}

/** Opens [file] as the tool window's Open Snapshot finds its parser; checks the provider found is a [P]. */
inline fun <reified P : ProfilerDumpParserProvider> parseDump(project: Project, file: File): ProfilerDumpFileParsingResult {
  // If no provider matches, the cast throws ClassCastException before the type check runs.
  val provider = (ProfilerDumpParserProviderFinder().findParserProvider(file, profilerDumpParserProviders)
    as ProfilerDumpParserProviderFinder.Result.Success).provider
  assertTrue(provider is P)
  return provider.createParser(project).parse(file, EmptyProgressIndicator())
}

/** Writes a heap dump of this JVM's live objects to [file]. */
fun dumpHeap(file: File): File = file.also { ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean::class.java).dumpHeap(it.path, true) }

/** The JVM's [Unsafe], for what tests must do around the JDK's checks. */
val unsafe: Unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe

/** Spins for 1.5 s, for a profiler to find it in its samples. */
fun spinForJfr(): Long {
  var x = 0L
  val end = System.nanoTime() + 1_500_000_000L
  // Returning x gives the loop a used result. Overflow of x just wraps.
  while (System.nanoTime() < end) x += x * 31 + 7
  return x
}

/** Samples of the method [name] in the sampled call trees (of [group], or all: CPU and wall clock) of a JFR result. */
fun ProfilerData.samplesOf(name: String, group: JfrEventGroup? = null): Long {
  // A matching node counts its whole value and is not searched further. Otherwise its children are
  // summed, so a recursive method is counted once, at its outermost frame.
  fun count(n: CallTreeNode<*>): Long = if ((n.data?.call as? BaseJavaMethodCall)?.methodName == name) n.value else n.children.sumOf(::count)
  // This throws ClassCastException unless the data is JFRProfilerData.
  return (this as JFRProfilerData).events.flatMap { it.samplingEvents }.filter { group == null || it.group == group }
    .sumOf { s -> s.sampling.threads.values.sumOf(::count) }
}

/** Each path of the tree as "frame;frame" to its total value. */
fun CallTreeNode<BaseCallStackElement>.paths(prefix: String = ""): Map<String, Long> = children.flatMap { child ->
  val path = prefix + child.data!!.call.fullName()
  // Child paths are prefixed with this path plus ';'. On duplicate sibling names, toMap keeps the
  // last value.
  listOf(path to child.value) + child.paths("$path;").toList()
}.toMap()
