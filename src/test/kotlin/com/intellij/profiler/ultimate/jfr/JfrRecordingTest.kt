/*
 * Records a short JFR CPU recording in this JVM and checks what the JFR parser and its UI make of
 * it. record() samples threads while spinForJfr runs on the test thread, then dumps the recording
 * into a temp folder that each test gets fresh and that clean() deletes. open() passes a file to
 * the JFR dump parser. The tests read the parsed JFRProfilerData as a call tree, as an event-type
 * tree and through the timeline's Swing components, and check that damaged input gives a Failure.
 */
package com.intellij.profiler.ultimate.jfr

import com.intellij.openapi.util.Disposer
import com.intellij.profiler.all
import com.intellij.profiler.awaitOnEdt
import com.intellij.profiler.api.Failure
import com.intellij.profiler.api.Success
import com.intellij.profiler.newTestProject
import com.intellij.profiler.parseDump
import com.intellij.profiler.samplesOf
import com.intellij.profiler.spinForJfr
import com.intellij.profiler.ui.timeline.TimelineModel
import com.intellij.profiler.ui.timeline.TimelinePanel
import com.intellij.profiler.ultimate.jfr.ui.HeavyJfrTimelineEvent
import com.intellij.profiler.ultimate.jfr.ui.JfrStackFramesList
import com.intellij.profiler.ultimate.jfr.ui.JfrTimelineEventKind
import com.intellij.profiler.ultimate.model.BaseJavaMethodCall
import com.intellij.profiler.ultimate.jfr.events.JfrEventGroup
import com.intellij.profiler.ultimate.jfr.ui.EventTypesTreeModel
import java.io.File
import java.nio.file.Files
import java.time.Duration
import javax.swing.JList
import javax.swing.JTree
import javax.swing.tree.TreePath
import jdk.jfr.Recording
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class JfrRecordingTest {
  /**
   * JUnit makes a new instance for each test, so each test gets its own folder.
   */
  private val dir = Files.createTempDirectory("jfr-test").toFile()
  private val project by lazy { newTestProject() }

  @AfterEach
  fun clean() { dir.deleteRecursively() }

  private fun open(file: File) = parseDump<JFRDumpParserProvider>(project, file)

  private fun record(): File = File(dir, "cpu.rec").also { file -> // found by its signature, not its name
    Recording().use {
      // Only this event type is turned on, and it samples the stacks of running Java threads every
      // 10 ms.
      it.enable("jdk.ExecutionSample").withPeriod(Duration.ofMillis(10))
      it.start()
      spinForJfr()
      it.stop()
      // The dump comes after stop, so the file holds the whole recording; use closes the Recording
      // afterwards.
      it.dump(file.toPath())
    }
  }

  @Test
  fun `recording gives a CPU call tree with the busy method and lists its event types`() {
    // The casts fail the test if parsing gave anything but a Success holding JFR data.
    val data = (open(record()) as Success).data as JFRProfilerData
    assertTrue(data.samplesOf("spinForJfr", JfrEventGroup.CPU) > 0)
    val types = EventTypesTreeModel(data.model.getTypeTree()).run { getLeafs(root) }
    assertTrue(types.any { it.type.identifier == "jdk.ExecutionSample" && it.count > 0 }, types.toString())
  }

  @Test
  fun `timeline shows the stack of a selected CPU sample of the busy thread`() {
    val data = (open(record()) as Success).data as JFRProfilerData
    val thread = Thread.currentThread().name
    val (row, stack) = awaitOnEdt {
      val timeline = all(data.createComponent(project, Disposer.newDisposable())).filterIsInstance<TimelinePanel<*, *>>().single()
      val tree = timeline.treeComponent as JTree
      val root = tree.model.root
      // Selects the row of the current thread, because record() ran spinForJfr on this thread;
      // first throws if no row has its name.
      tree.selectionPath = TreePath(arrayOf(root, (0 until tree.model.getChildCount(root)).map { tree.model.getChild(root, it) }.first { it.toString() == thread }))
      @Suppress("UNCHECKED_CAST") val events = all(timeline).filterIsInstance<JList<*>>().first() as JList<TimelineModel.TimelineInterval<*>>
      // Selects the first CPU_RUNNING interval; the test reads the stack frames list right after,
      // so the selection is expected to fill it.
      events.selectedIndex = (0 until events.model.size).first { (events.model.getElementAt(it).content as? HeavyJfrTimelineEvent)?.kind == JfrTimelineEventKind.CPU_RUNNING }
      val frames = all(timeline).filterIsInstance<JfrStackFramesList>().single().model
      // Entries that are not BaseJavaMethodCall map to null, so only Java method names can match.
      events.selectedValue.content.toString() to (0 until frames.size).map { (frames.getElementAt(it) as? BaseJavaMethodCall)?.methodName }
    }
    assertEquals(JfrTimelineEventKind.CPU_RUNNING.tooltipText, row)
    assertTrue("spinForJfr" in stack, stack.toString())
  }

  @Test
  fun `truncated or non-JFR file gives a failure with a message`() {
    val text = File(dir, "text.jfr").apply { writeText("this is not a flight recording") }
    val whole = record().readBytes()
    // Keeps the first half of a real recording's bytes, e.g. 8,000 of 16,000, so the file starts
    // as JFR but ends early.
    val cut = File(dir, "cut.jfr").apply { writeBytes(whole.copyOf(whole.size / 2)) }
    for (file in listOf(text, cut)) {
      val result = open(file)
      // Both the plain-text file and the cut file must give a Failure with a non-blank message;
      // the file and the result go into the assertion text.
      assertTrue(result is Failure && result.message.isNotBlank(), "$file: $result")
    }
  }
}
