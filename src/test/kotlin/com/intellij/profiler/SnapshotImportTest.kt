/*
 * Drives snapshot import end to end through ImportProfilerResultAction and the Profiler tool
 * window. A collapsed snapshot opens as a tab whose call tree is checked node by node, and two
 * imported snapshots are compared. Bad inputs must produce error notifications without adding tabs
 * or history entries. ProfilerDumpParserProviderFinder must choose a provider from a file's
 * leading bytes, also inside gzip and zip. Each test instance gets its own project and temporary
 * folder, and because results appear asynchronously, checks poll the EDT through awaitOnEdt.
 */
package com.intellij.profiler

import com.intellij.notification.NotificationType
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.profiler.actions.ImportProfilerResultAction
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.ProfileHistoryConfiguration
import com.intellij.profiler.api.profilerDumpParserProviders
import com.intellij.profiler.compressed.DumpCompression
import com.intellij.profiler.diff.compareResults
import com.intellij.profiler.diff.findComparableResults
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.statistics.SnapshotImportEventData
import com.intellij.profiler.statistics.SnapshotImportOrigin
import com.intellij.profiler.ultimate.UnsupportedProfilersDumpParserProvider
import com.intellij.profiler.ultimate.async.AsyncProfilerDumpParserProvider
import com.intellij.profiler.ultimate.jfr.JFRDumpParserProvider
import com.intellij.profiler.ultimate.welcome.WelcomeScreenPanel.WelcomePanelSnapshotSource
import java.awt.Component
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.swing.JTree
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Opening snapshots as the tool window's "Open Snapshot" does: a tab with the call tree, the recent list, or a message. */
class SnapshotImportTest {
  private val project = newTestProject()
  private val dir = Files.createTempDirectory("snapshots").toFile()
  /**
   * This is a getter, so each read asks ToolWindowManager again, and the !! fails the test at once
   * if the window is absent.
   */
  private val window get() = ToolWindowManager.getInstance(project).getToolWindow(ProfilerToolWindowManager.TOOL_WINDOW_ID)!!

  /**
   * Writes the text into the temporary folder, replacing any file of that name, and returns the
   * file.
   */
  private fun file(name: String, text: String) = File(dir, name).apply { writeText(text) }

  /** The root of the call tree view inside. */
  @Suppress("UNCHECKED_CAST")
  private fun Component.callTreeRoot(): CallTreeNode<BaseCallStackElement>? =
    all(this).firstNotNullOfOrNull { (it as? JTree)?.model?.root as? CallTreeNode<BaseCallStackElement> }

  @Test
  fun `collapsed snapshot opens in a Profiler tab and joins the recent snapshots, kept for the next session`() {
    val snapshot = file("app.collapsed", """
      [main tid=1];com/a/App.main;com/a/App.work 5
      [main tid=1];com/a/App.main;com/a/App.idle 2
      [worker tid=2];com/a/App.work 3
    """.trimIndent())
    // as the tool window's "Open Snapshot" does
    ImportProfilerResultAction.importProfilerDump(project, snapshot,
                                                  eventData = SnapshotImportEventData(SnapshotImportOrigin.OPEN_FILE, WelcomePanelSnapshotSource))
    // findContent gives null until a tab named after the file exists, so awaitOnEdt keeps polling
    // until then.
    val content = awaitOnEdt { window.contentManager.findContent(snapshot.name) }
    val root = content.component!!.callTreeRoot()!!
    // Thread prefixes don't become frames. main's two lines give 5 + 2 = 7, and the worker's lone
    // frame adds 3, so the root holds 10 and names use dots instead of slashes.
    assertEquals(10, root.value)
    assertEquals(mapOf("com.a.App.main" to 7L, "com.a.App.work" to 3L), root.children.associate { it.data!!.call.fullName() to it.value })
    assertEquals(mapOf("com.a.App.work" to 5L, "com.a.App.idle" to 2L),
                 root.children.first().children.associate { it.data!!.call.fullName() to it.value })
    // The snapshot just opened is first in the history, stored by its absolute path.
    assertEquals(snapshot.absoluteFile, ProfileHistoryConfiguration.getInstance(project).history().first().file)
    project.save()
    // Saving and then reopening the project checks that the history outlives the session.
    val reopened = ProjectManager.getInstance().openProject(Path.of(project.basePath!!))
    assertEquals(listOf(snapshot.absoluteFile), ProfileHistoryConfiguration.getInstance(reopened).history().map { it.file })
  }

  @Test
  fun `two collapsed snapshots compared give the difference per path with generated lambda classes as one frame, and a heap dump offers none`() {
    // The two lambda frames differ only in their generated number (12 vs 34), and the expected
    // paths below show them merged as Foo$$Lambda.run.
    val a = file("a.collapsed", "main;Foo\$\$Lambda\$12.run;Foo.work 30\nmain;Bar.idle 10\n")
    val b = file("b.collapsed", "main;Foo\$\$Lambda\$34.run;Foo.work 10\nmain;Bar.idle 10\n")
    val heap = dumpHeap(File(dir, "heap.hprof"))
    listOf(a, b, heap).forEach { ImportProfilerResultAction.importProfilerDump(project, it) }
    // Only the panels of a and of the heap dump are needed here, because b is reached through
    // findComparableResults.
    val (panelA, panelHeap) = listOf(a, heap).map { f -> awaitOnEdt { window.contentManager.findContent(f.name)?.component as? ProfilerDumpPanel } }
    val diff = awaitOnEdt {
      // single() requires exactly one comparable open result, which must be b.
      val (other, combiner) = findComparableResults(panelA).single()
      assertEquals(b.name, other.displayName)
      compareResults(panelA, other, combiner)
    }
    assertEquals("a.collapsed vs b.collapsed", diff.displayName)
    val root = diff.component!!.callTreeRoot()!!
    // main keeps two children, the merged lambda frame and Bar.idle; unmerged lambdas would give
    // three.
    assertEquals(2, root.children.single().children.size)
    // Work is 30 in a and 10 in b, so 30 - 10 = 20 flows up through the lambda frame to main,
    // while Bar.idle gives 10 - 10 = 0.
    assertEquals(mapOf("main" to 20L, "main;Foo\$\$Lambda.run" to 20L, "main;Foo\$\$Lambda.run;Foo.work" to 20L, "main;Bar.idle" to 0L), root.paths())
    // The heap dump offers nothing to compare with, even though two stack snapshots are open.
    assertEquals(emptyList<Any>(), awaitOnEdt { findComparableResults(panelHeap) })
  }

  @Test
  fun `unsupported, unknown, empty, compressed and missing files are answered with a message`() {
    // Notifications are collected only inside this block, so every file's error must arrive before
    // it ends.
    withNotifications { notes ->
      val files = listOf(
        file("a.snapshot", "YOURKIT_FILE_60000 rest of a YourKit snapshot"),
        file("b.nps", "nBpRoFiLeR rest of a NetBeans snapshot"),
        file("c.txt", "no profiler knows this"),
        file("d.collapsed", "no stacks here\n"),
        File(dir, "f.collapsed.gz").apply { GZIPOutputStream(outputStream()).use { it.write("a;b 1\n".toByteArray()) } },
        File(dir, "missing.collapsed"))
      val tabs = window.contentManager.contentCount
      files.forEach { ImportProfilerResultAction.importProfilerDump(project, it) }
      // Waits until each file's name appears in some ERROR notification. takeIf turns false into
      // null so polling continues, and on timeout the message lists what did arrive.
      awaitOnEdt({ "messages: ${notes.map { it.content }}" }) {
        files.all { f -> notes.any { it.type == NotificationType.ERROR && f.name in it.content } }.takeIf { it }
      }
      // None of the files may open a tab.
      assertEquals(tabs, awaitOnEdt { window.contentManager.contentCount })
      // Nor may any of them enter the recent-snapshot history.
      assertTrue(ProfileHistoryConfiguration.getInstance(project).history().none { it.file.parentFile == dir.absoluteFile })
    }
  }

  @Test
  fun `the finder picks a provider by first bytes before extension, looking into gzip and zip`() {
    // Runs the finder alone over the registered providers, without importing anything.
    fun find(f: File) = ProfilerDumpParserProviderFinder().findParserProvider(f, profilerDumpParserProviders)
    fun provider(f: File) = (find(f) as ProfilerDumpParserProviderFinder.Result.Success).provider
    // The leading bytes pick UnsupportedProfilersDumpParserProvider even though the name ends in
    // .collapsed.
    assertTrue(provider(file("nb.collapsed", "nBpRoFiLeR")) is UnsupportedProfilersDumpParserProvider)
    // The .bin name tells nothing, so the content alone selects the JFR provider.
    assertTrue(provider(file("recording.bin", "FLR\u0000 ...")) is JFRDumpParserProvider)
    // An upper-case .COLLAPSED name with collapsed-stack content still gets the async-profiler
    // provider.
    assertTrue(provider(file("UPPER.COLLAPSED", "a;b 1\n")) is AsyncProfilerDumpParserProvider)
    val gz = File(dir, "s.collapsed.gz").apply { GZIPOutputStream(outputStream()).use { it.write("a;b 1\n".toByteArray()) } }
    val zip = File(dir, "s.zip").apply {
      ZipOutputStream(outputStream()).use { it.putNextEntry(ZipEntry("dir/inner.collapsed")); it.write("a;b 1\n".toByteArray()) }
    }
    // For compressed input the result names both the compression and the provider of the content
    // inside; the zip's entry sits in a subfolder.
    for ((f, compression) in listOf(gz to DumpCompression.GZIP, zip to DumpCompression.ZIP)) {
      val found = find(f) as ProfilerDumpParserProviderFinder.Result.Success
      assertTrue(found.provider is AsyncProfilerDumpParserProvider, f.name)
      assertEquals(compression, found.compression)
    }
    // An empty file with no extension and a directory both yield Failure rather than an exception.
    assertTrue(find(file("x", "")) is ProfilerDumpParserProviderFinder.Result.Failure)
    assertTrue(find(dir) is ProfilerDumpParserProviderFinder.Result.Failure)
  }
}
