/*
 * Launches ChildApp through one of the profiler executors, waits for its run tab and inspects the
 * profiler widget's Swing components inside that tab. withProfiledChild builds and starts the run,
 * points the snapshot folder at a fresh temp directory for the duration, and hands the tab's
 * RunContentDescriptor to a check lambda. Whatever the check does, it then destroys the child
 * process and restores the folder. Both tests poll the UI through awaitOnEdt with lambdas that
 * give null until the wanted state appears. One test reads live chart data and the buttons left
 * after stop; the other drives the chart's error path.
 */
package com.intellij.profiler.ultimate.widget

import com.intellij.execution.application.ApplicationConfiguration
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.profiler.CommonProfilerUISettings
import com.intellij.profiler.DefaultProfilerExecutorGroup
import com.intellij.profiler.all
import com.intellij.profiler.awaitOnEdt
import com.intellij.profiler.newTestProject
import com.intellij.profiler.ultimate.welcome.ChildApp
import com.intellij.ui.charts.XYLineChart
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import javax.swing.JButton
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** The run console widget of a Java run configuration run under a profiler, as example/Start.kt runs it. */
class RunConsoleWidgetTest {
  /** Runs ChildApp for [seconds] with [vmOptions] under [executorName]'s profiler (or the first) and gives [check] its run tab; stops it after. */
  private fun withProfiledChild(vmOptions: String, seconds: Int, executorName: String?, check: (RunContentDescriptor) -> Unit) {
    val project = newTestProject()
    val options = CommonProfilerUISettings.getInstance().state.snapshotOptions
    // The previous folder is saved here and put back in finally, whether or not the check passes.
    val oldFolder = options.folder.also { options.folder = Files.createTempDirectory("snapshots").toString() } // where JFR writes
    // Completed by the buildAndExecute callback with the run's descriptor; finally reads it with
    // getNow, so a run that never started leaves nothing to destroy.
    val started = CompletableFuture<RunContentDescriptor?>()
    try {
      val executors = DefaultProfilerExecutorGroup.getInstance()!!.childExecutors()
      // The name is matched case-insensitively inside actionName, so "Flight" picks an action
      // whose name contains "flight". A null name or no match falls back to the first child, and
      // an empty child list makes first() throw.
      val executor = executors.find { executorName != null && it.actionName.contains(executorName, ignoreCase = true) } ?: executors.first()
      val configuration = ApplicationConfiguration("Child", project, ChildApp::class.java.name, ChildApp.classPath).apply {
        vmParameters = vmOptions
        // The seconds go to ChildApp as its only program argument, for example "12".
        programParameters = seconds.toString()
      }
      awaitOnEdt(seconds = 60) { ExecutionEnvironmentBuilder.create(project, executor, configuration).buildAndExecute { started.complete(it) } }
      // Blocks up to 60 seconds for the descriptor, throwing TimeoutException if none comes; a
      // null descriptor fails at the !!.
      check(started.get(60, TimeUnit.SECONDS)!!)
    }
    finally {
      // getNow(null) gives null when the run never started, so this line does not throw over the
      // first error; otherwise the child is destroyed even if the check threw.
      started.getNow(null)?.processHandler?.destroyProcess()
      options.folder = oldFolder
    }
  }

  @Test
  fun `the console of a profiled run charts that process's CPU and heap, and says when it has ended`() {
    // CopyOnWriteArrayList, because the handler appends from whichever thread failed while the
    // test thread reads the list.
    val errors = CopyOnWriteArrayList<Throwable>()
    // The default handler is JVM-wide, so it is saved here and restored in finally.
    val oldHandler = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> errors += e } // what the EDT and pooled threads throw
    try {
      // -Xmx48m sets the heap ceiling the mem chart is checked against, and 12 seconds keeps the
      // child alive through the checks.
      withProfiledChild("-Xmx48m", 12, "Flight") { descriptor ->
        val widget = awaitOnEdt(seconds = 60) { all(descriptor.component).filterIsInstance<JavaProfilerWidgetPanel>().firstOrNull() }
        // single() fails if the widget holds zero charts or more than one.
        val chart = awaitOnEdt(seconds = 60) { all(widget).filterIsInstance<JavaProfilerWidgetLiveChart>().single() }
        // data reads a private chart field by name through reflection. Renaming cpu or mem breaks
        // it with NoSuchFieldException, and the cast to XYLineChart is unchecked.
        @Suppress("UNCHECKED_CAST")
        fun <Y : Number> data(name: String) = JavaProfilerWidgetLiveChart::class.java.getDeclaredField(name)
          .apply { isAccessible = true }.get(chart) as XYLineChart<Long, Y>
        val (cpu, mem) = data<Double>("cpu") to data<Long>("mem")
        // Waits until the heap dataset holds at least two points, so the values asserted below
        // come from more than one update.
        awaitOnEdt(seconds = 60) { mem.datasets.first().data.toList().takeIf { it.size >= 2 } }
        awaitOnEdt(seconds = 60) {
          // toLong truncates the maximum, so a yMax of 47.6 gives 47 and passes, while a range
          // sized to a heap outside 30..48 MB fails.
          assertTrue(mem.ranges.yMax.toLong() in 30L..48L, "heap max ${mem.ranges.yMax} MB is not the child's -Xmx48m")
          // Every heap sample must lie between 0 and the child's 48 MB limit.
          assertTrue(mem.datasets.first().data.all { it.y in 0L..48L })
          // CPU samples must exist and be percentages in 0.0..100.0.
          assertTrue(cpu.datasets.first().data.toList().run { isNotEmpty() && all { it.y in 0.0..100.0 } })
        }
        descriptor.processHandler!!.destroyProcess() // as the Stop button does
        // Both conditions must hold together; takeIf turns false into null, so the lambda keeps
        // giving null until the chart is disabled and the process has ended.
        awaitOnEdt(seconds = 60) { (!chart.isEnabled && descriptor.processHandler!!.isProcessTerminated).takeIf { it } }
        Thread.sleep(3000) // a chart update or two after the end
        // Only buttons that are visible and whose direct parent is visible count. Any extra one,
        // or the same text twice, fails the next check.
        val shown = awaitOnEdt(seconds = 60) { all(widget).filterIsInstance<JButton>().filter { it.isVisible && it.parent.isVisible }.map { it.text }.toList() }
        assertEquals(listOf("Show Results"), shown)
        // Any exception thrown on another thread during the whole run fails the test here, after
        // the UI checks.
        assertEquals(emptyList<Throwable>(), errors)
      }
    }
    finally {
      Thread.setDefaultUncaughtExceptionHandler(oldHandler)
    }
  }

  @Test
  fun `a JVM the console's charts cannot find or connect to gets a message in their place`() {
    // 60 seconds keeps the child running for the whole test, so the last assert can find it alive;
    // null picks the first executor.
    withProfiledChild("-XX:-UsePerfData", 60, null) { descriptor -> // not listed among the local JVMs, so not found
      val panel = awaitOnEdt(seconds = 60) { all(descriptor.component).filterIsInstance<JavaProfilerWidgetPanel.MyCpuAndMemoryPanel>().firstOrNull() }
      // single() fails unless the panel holds exactly one live chart.
      val chart = awaitOnEdt { all(panel).filterIsInstance<JavaProfilerWidgetLiveChart>().single() }
      awaitOnEdt(seconds = 30) { panel.emptyText.text.takeIf { "Cannot connect to the JVM" in it } }
      // invokeAndWait runs both steps on the EDT and returns only after they finish. The text is
      // therefore cleared before errorHandler runs, and the next check sees only what errorHandler
      // wrote.
      SwingUtilities.invokeAndWait { // a connection that fails while the process runs
        panel.emptyText.clear()
        // Imitates a connection that is lost while the process still runs, with an IOException as
        // the cause.
        chart.errorHandler(CpuAndMemoryError.CANNOT_CONNECT_TO_CURRENT_VM, IOException("not responding"))
      }
      // The message must reappear after the clear, which shows that errorHandler itself sets it.
      assertTrue("Cannot connect to the JVM" in awaitOnEdt { panel.emptyText.text })
      // The error path must leave the child process running.
      assertFalse(descriptor.processHandler!!.isProcessTerminated)
    }
  }
}
