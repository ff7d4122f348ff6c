/*
 * Profiles a tiny Java program the way a user does, through the IntelliJ Profiler and JFR
 * executors and through the tool window's attach actions. profileRun() launches Busy with the
 * executor whose settings hold a given configuration type, and attachAction() finds the attach
 * action for a separately started Busy JVM. Both paths wait for a new ProfilerProcessPanel in the
 * Profiler tool window, found by comparing its tabs before and after, and result() polls that
 * tab's process until it has data. await() is the polling used throughout, and it fails the test
 * on timeout.
 */
package com.intellij.profiler.ultimate.run

import com.intellij.execution.application.ApplicationConfiguration
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.profiler.DefaultProfilerExecutorGroup
import com.intellij.profiler.FileBasedProfilerProcess
import com.intellij.profiler.ProfilerProcessPanel
import com.intellij.profiler.api.DataReady
import com.intellij.profiler.api.ProfilerData
import com.intellij.profiler.api.ProfilerError
import com.intellij.profiler.api.configurations.ProfilerConfigurationState
import com.intellij.profiler.api.configurations.ProfilerRunConfigurationsManager
import com.intellij.profiler.all
import com.intellij.profiler.awaitOnEdt
import com.intellij.profiler.compileJava
import com.intellij.profiler.newTestProject
import com.intellij.profiler.samplesOf
import com.intellij.profiler.withNotifications
import com.intellij.profiler.ultimate.async.configurations.AsyncProfilerConfigurationStateBase
import com.intellij.profiler.ultimate.getAllJavaProcesses
import com.intellij.profiler.ultimate.jfr.configuration.JFRConfigurationState
import com.intellij.profiler.ultimate.welcome.AttachGroup
import java.io.File
import java.util.concurrent.TimeUnit
import javax.swing.JButton
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** Polls [get] until it gives a value, up to [seconds]. */
internal fun <T : Any> await(what: String, seconds: Int = 90, get: () -> T?): T {
  // The Long literal makes the product a Long, e.g. 90 s gives 90_000_000_000 ns, which is past
  // Int's range.
  val end = System.nanoTime() + seconds * 1_000_000_000L
  // A non-null value returns at once; null sleeps 100 ms and polls again, so a slow get can run
  // past the deadline by one call.
  while (System.nanoTime() < end) get()?.let { return it } ?: Thread.sleep(100)
  // fail throws, and its generic return type lets the call stand as T.
  return fail("timed out: $what")
}

/** Runs the profilers on a tiny Java program, `Busy`, that spends its time in `spin`, as the user would. */
class ProfilerRunTest {
  private val project = newTestProject()
  /**
   * Busy spins for args[0] milliseconds, then prints the result of spin.
   */
  private val classes = compileJava("Busy", """
    public class Busy {
      static long spin(long ms) { long x = 0, end = System.nanoTime() + ms * 1_000_000L; while (System.nanoTime() < end) x += x * 31 + 7; return x; }
      public static void main(String[] args) { System.out.println(spin(Long.parseLong(args[0]))); }
    }""".trimIndent())

  /** The configured IntelliJ Profiler and Java Flight Recorder. */
  private val profilers = ProfilerRunConfigurationsManager.getInstance().configurations.run {
    // IntelliJ Profiler first, then JFR, the order the attach tests follow; first throws if either
    // is missing.
    listOf(first { it is AsyncProfilerConfigurationStateBase }, first { it is JFRConfigurationState })
  }

  private fun processTabs(): List<ProfilerProcessPanel> = awaitOnEdt {
    // The !! fails if the project has no Profiler tool window; tabs of other kinds are skipped.
    ToolWindowManager.getInstance(project).getToolWindow("Profiler")!!.contentManager.contents.mapNotNull { it.component as? ProfilerProcessPanel }
  }

  /**
   * A tab counts as new if it was not in before; polls until one appears.
   */
  private fun newProcessTab(before: List<ProfilerProcessPanel>) = await("profiler tab") { (processTabs() - before.toSet()).firstOrNull() }

  private fun ProfilerProcessPanel.result(): ProfilerData = getProfilerProcess().run {
    // Each poll fails at once on ProfilerError, gives the data on DataReady and gives null
    // otherwise, which keeps await polling.
    await("result of $targetProcess") {
      (state as? ProfilerError)?.let { fail<Unit>("profiler error: ${it.reason}") }
      (state as? DataReady)?.data
    }.also { (this as? FileBasedProfilerProcess<*>)?.dumpFileWhenTargetProcessFinished?.delete() } // not to fill ~/snapshots
  }

  /** Runs Busy for 2 s with the executor of the profiler configuration [S], as `--profile` does. */
  private inline fun <reified S : ProfilerConfigurationState> profileRun(): ProfilerData {
    val group = DefaultProfilerExecutorGroup.getInstance()!!
    // Picks the child executor whose registered settings hold a state of type S; the !! fails if
    // an executor has no settings.
    val executor = group.childExecutors().first { group.getRegisteredSettings(it.id)!!.state is S }
    val configuration = ApplicationConfiguration("Busy", project, "Busy", classes.path).apply { programParameters = "2000" }
    // The tabs taken before launch let newProcessTab tell this run's tab apart.
    val before = processTabs()
    SwingUtilities.invokeAndWait { ExecutionEnvironmentBuilder.create(project, executor, configuration).buildAndExecute() }
    return newProcessTab(before).result()
  }

  @Test
  fun `IntelliJ Profiler on a run configuration shows the busy method after the program ends`() {
    assertTrue(profileRun<AsyncProfilerConfigurationStateBase>().samplesOf("spin") > 0)
  }

  @Test
  fun `Java Flight Recorder on a run configuration shows the busy method after the program ends`() {
    assertTrue(profileRun<JFRConfigurationState>().samplesOf("spin") > 0)
  }

  /**
   * A separate JVM that runs Busy for 120000 ms, long enough for the attach tests to work on it.
   */
  private fun startBusy(): Process =
    ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-cp", classes.path, "Busy", "120000").start()

  /** The tool window's "Attach <profiler>" action for [process] and the profiler configuration [configuration]. */
  private fun attachAction(process: Process, configuration: ProfilerConfigurationState): Pair<AnAction, AnActionEvent> {
    // Waits until the Java process list holds this pid with main class Busy.
    val target = await("JVM ${process.pid()} in the process list") { getAllJavaProcesses().firstOrNull { it.pid.toLong() == process.pid() && it.mainClass == "Busy" } }
    // The data context answers only the project key.
    val event = AnActionEvent(null, { if (it == CommonDataKeys.PROJECT.name) project else null }, "test", Presentation())
    // The group's actions are told apart by text ending in a space and the configuration's display
    // name; single requires exactly one match.
    val action = AttachGroup { target }.getChildren(event).single { it.templatePresentation.text!!.endsWith(" ${configuration.displayName}") }
    return action to event
  }

  @Test
  fun `IntelliJ Profiler and JFR attached to a running JVM and stopped give snapshots with the busy method`() {
    val busy = startBusy()
    try {
      for (configuration in profilers) {
        val (action, event) = attachAction(busy, configuration)
        val before = processTabs()
        SwingUtilities.invokeAndWait { action.actionPerformed(event) }
        val tab = newProcessTab(before)
        // Lets the profiler sample Busy for 2 s before it is stopped.
        Thread.sleep(2000)
        SwingUtilities.invokeAndWait { all(tab).filterIsInstance<JButton>().first().doClick() } // the tab's "Stop and show results"
        assertTrue(tab.result().samplesOf("spin") > 0, configuration.displayName)
      }
    }
    finally {
      // Destroys Busy even when an assertion fails, waiting up to 30 s for it to end.
      busy.destroy(); busy.waitFor(30, TimeUnit.SECONDS)
    }
  }

  @Test
  fun `attaching to a JVM that has gone gives a readable error`() {
    withNotifications { notes ->
      for (configuration in profilers) {
        val busy = startBusy()
        // The action is made while Busy lives and Busy is killed before it runs, so the attach
        // targets a JVM that has gone.
        val (action, event) = try { attachAction(busy, configuration) } finally { busy.destroy(); busy.waitFor(30, TimeUnit.SECONDS) }
        val tabs = processTabs()
        SwingUtilities.invokeAndWait { action.actionPerformed(event) }
        val note = await("error of ${configuration.displayName}: ${notes.map { it.content }}") {
          // Waits for an error notification that names the configuration.
          notes.firstOrNull { it.type == NotificationType.ERROR && configuration.displayName!! in it.content }
        }
        // The note must name Busy and carry no exception name or stack-trace line.
        assertTrue("Busy" in note.content && "Exception" !in note.content && "\tat " !in note.content, note.content)
        // The failed attach must not leave a new tab.
        assertEquals(tabs, processTabs())
      }
    }
  }
}
