/*
 * Takes a thread dump of a Java process chosen by a subclass and shows it in a new profiler tool
 * window tab. The connection and the dump run on a pooled thread, where the thread infos are
 * sorted, written out as text and parsed back into thread states. Any failure there shows a sticky
 * error and stops. Otherwise the panel is built later on the UI thread and added as a tab titled
 * with the process short name and the current time.
 */
package com.intellij.profiler.ultimate.welcome.actions

import com.intellij.diagnostic.ThreadDumper
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.profiler.ProfilerManager
import com.intellij.profiler.ProfilerToolWindowManager
import com.intellij.profiler.api.monitor.JavaProcessMonitor
import com.intellij.profiler.ultimate.JavaTargetProcess
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.unscramble.ThreadDumpPanel
import com.intellij.unscramble.ThreadDumpParser
import com.intellij.unscramble.ThreadState
import com.intellij.util.text.DateFormatUtil
import java.io.StringWriter

abstract class DumpThreads : DumbAwareAction(
  { profilerMessage("ui.profiler.welcome.screen.charts.dumpThreads") }
) {
  abstract fun getJavaProcess(e: AnActionEvent): JavaTargetProcess?

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val process = getJavaProcess(e) ?: return
    ApplicationManager.getApplication().executeOnPooledThread {
      val threads: List<ThreadState?>? = try {
        JavaProcessMonitor.connect(process.pid) { monitor: JavaProcessMonitor ->
          val infos = try {
            // Requests locked monitors and synchronizers. If that call throws, the fallback asks
            // for every thread id without lock data, with Int.MAX_VALUE as the stack depth.
            monitor.threadBean.dumpAllThreads(true, true)
          }
          catch (ignore: Throwable) {
            monitor.threadBean.getThreadInfo(monitor.threadBean.allThreadIds, Int.MAX_VALUE)
          }
          ThreadDumper.sort(infos)
          val writer = StringWriter()
          for (info in infos) {
            ThreadDumper.dumpThreadInfo(info, writer)
          }
          // Writing the infos out and parsing the text back produces the ThreadState list that
          // ThreadDumpPanel takes.
          val rawDump = writer.toString()
          ThreadDumpParser.parse(rawDump)
        }
      }
      catch (e: Throwable) {
        ProfilerManager.showStickyError(
          profilerMessage("ui.profiler.welcome.screen.processes.get.thread.dump.error", process.fullName),
          project
        )
        return@executeOnPooledThread
      }
      // Panel creation and tab insertion are deferred to the UI thread via invokeLater.
      ApplicationManager.getApplication().invokeLater {
        val panel: ThreadDumpPanel =
          ThreadDumpPanel(project, ConsoleViewImpl(project, true), DefaultActionGroup(), threads!!)
        val time = DateFormatUtil.formatDateTime(System.currentTimeMillis())
        ProfilerToolWindowManager.getInstance(e.project!!)
          .addTab(
            panel,
            profilerMessage("ui.profiler.welcome.screen.threads.tab.text", process.shortName + " " + time)
          )
      }
    }
  }
}
