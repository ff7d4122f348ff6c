/*
 * Builds one read-only text area when the panel is created: six counts of the snapshot under
 * localized labels, then each thread's quoted name, tid and stack frames. Numbers go through the
 * default locale's integer format, so 1234567 prints as "1,234,567" in an English locale.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.openapi.project.Project
import com.intellij.profiler.ultimate.hprof.api.MuiSnapshot
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.ui.ScrollPaneFactory
import com.intellij.util.ui.components.BorderLayoutPanel
import java.text.NumberFormat
import javax.swing.JTextArea

/** Totals of the snapshot (classes, objects, bytes, class loaders, GC roots, threads) and the threads' stacks. */
class SummarySnapshotPanel(snapshot: MuiSnapshot<*, *>, project: Project, view: MemoryViewTopLevelComponent) : BorderLayoutPanel() {
  init {
    val format = NumberFormat.getIntegerInstance()
    val text = StringBuilder()
    // Each pair is a message key and a count; the key is turned into its label by profilerMessage.
    for ((key, value) in listOf("hprof.summary.classes" to snapshot.getTypeCount(),
                                "hprof.summary.objects" to snapshot.getTotalInstances(),
                                "hprof.summary.bytes" to snapshot.getTotalBytes(),
                                "hprof.summary.classloaders" to snapshot.getClassLoaderCount(),
                                "hprof.summary.roots" to snapshot.getRootCount(),
                                "hprof.summary.threads" to snapshot.getThreadCount())) {
      text.append(profilerMessage(key)).append(": ").append(format.format(value)).append('\n')
    }
    for (thread in snapshot.getThreads()) {
      // The blank line before each thread keeps the stacks apart; each frame is indented and
      // prefixed with "at".
      text.append("\n\"").append(thread.name).append("\" tid=").append(thread.threadId).append('\n')
      thread.frames.forEach { text.append("    at ").append(it).append('\n') }
    }
    addToCenter(ScrollPaneFactory.createScrollPane(JTextArea(text.toString()).apply {
      isEditable = false
      // Puts the caret at the start so the scroll pane opens at the top of the text.
      caretPosition = 0
    }))
  }
}
