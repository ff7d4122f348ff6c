package com.intellij.profiler.ultimate.jfr

import com.intellij.profiler.api.Failure
import com.intellij.profiler.api.Success
import com.intellij.profiler.newTestProject
import com.intellij.profiler.parseDump
import com.intellij.profiler.samplesOf
import com.intellij.profiler.spinForJfr
import com.intellij.profiler.ultimate.jfr.events.JfrEventGroup
import com.intellij.profiler.ultimate.jfr.ui.EventTypesTreeModel
import java.io.File
import java.nio.file.Files
import java.time.Duration
import jdk.jfr.Recording
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class JfrRecordingTest {
  private val dir = Files.createTempDirectory("jfr-test").toFile()
  private val project by lazy { newTestProject() }

  @AfterEach
  fun clean() { dir.deleteRecursively() }

  private fun open(file: File) = parseDump<JFRDumpParserProvider>(project, file)

  private fun record(): File = File(dir, "cpu.rec").also { file -> // found by its signature, not its name
    Recording().use {
      it.enable("jdk.ExecutionSample").withPeriod(Duration.ofMillis(10))
      it.start()
      spinForJfr()
      it.stop()
      it.dump(file.toPath())
    }
  }

  @Test
  fun `recording gives a CPU call tree with the busy method and lists its event types`() {
    val data = (open(record()) as Success).data as JFRProfilerData
    assertTrue(data.samplesOf("spinForJfr", JfrEventGroup.CPU) > 0)
    val types = EventTypesTreeModel(data.model.getTypeTree()).run { getLeafs(root) }
    assertTrue(types.any { it.type.identifier == "jdk.ExecutionSample" && it.count > 0 }, types.toString())
  }

  @Test
  fun `truncated or non-JFR file gives a failure with a message`() {
    val text = File(dir, "text.jfr").apply { writeText("this is not a flight recording") }
    val whole = record().readBytes()
    val cut = File(dir, "cut.jfr").apply { writeBytes(whole.copyOf(whole.size / 2)) }
    for (file in listOf(text, cut)) {
      val result = open(file)
      assertTrue(result is Failure && result.message.isNotBlank(), "$file: $result")
    }
  }
}
