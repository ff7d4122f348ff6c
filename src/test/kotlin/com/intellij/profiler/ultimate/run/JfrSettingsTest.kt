/*
 * Checks that JFR choices made on the Java Profiler settings page reach a JVM launched with the
 * JFR executor. Rec, compiled into a temp folder, prints the ExecutionSample period of its first
 * running recording and its JVM input arguments, so its output shows what the launch passed.
 * settings() edits and applies the page on the EDT, and profileRec() runs Rec, collects its output
 * and looks for the given parts. The test changes the shared JFR configuration, so it saves
 * startSetting and flightRecorderOptions first and restores them in finally.
 */
package com.intellij.profiler.ultimate.run

import com.intellij.execution.application.ApplicationConfiguration
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.Key
import com.intellij.profiler.DefaultProfilerExecutorGroup
import com.intellij.profiler.api.configurations.ProfilerRunConfigurationsManager
import com.intellij.profiler.all
import com.intellij.profiler.compileJava
import com.intellij.profiler.newTestProject
import com.intellij.profiler.ultimate.jfr.configuration.JFRConfigurationState
import com.intellij.profiler.ultimate.settings.JVMProfilerConfigurable
import com.intellij.ui.RawCommandLineEditor
import java.awt.Component
import java.io.File
import javax.swing.JList
import javax.swing.JRadioButton
import javax.swing.SwingUtilities
import jdk.jfr.Configuration
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** What the user picks for JFR in Settings | Java Profiler reaches the recording of the JVM it runs. */
class JfrSettingsTest {
  private val project = newTestProject()
  /**
   * The first JFR configuration; profileRec finds its executor by identity with this object.
   */
  private val jfr = ProfilerRunConfigurationsManager.getInstance().configurations.first { it is JFRConfigurationState } as JFRConfigurationState
  /**
   * get(0) throws unless a recording is already running when main starts, which the JFR executor
   * is expected to provide.
   */
  private val dir = compileJava("Rec", """public class Rec { public static void main(String[] a) { System.out.println("period=" +
      jdk.jfr.FlightRecorder.getFlightRecorder().getRecordings().get(0).getSettings().get("jdk.ExecutionSample#period") + " " +
      java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments()); } }""")

  /** Opens the settings page at JFR, lets [edit] use its components, applies. */
  private fun settings(edit: (List<Component>) -> Unit) = SwingUtilities.invokeAndWait {
    val page = JVMProfilerConfigurable()
    val ui = page.createComponent()
    // Selecting the JFR configuration in the page's list shows its editor, whose components edit
    // then receives.
    all(ui).filterIsInstance<JList<*>>().single().setSelectedValue(jfr, false)
    edit(all(ui).toList())
    page.apply()
  }

  /** Runs Rec with the JFR executor; checks its output (its recording's sampling period, its JVM options) has [parts]. */
  private fun profileRec(vararg parts: String) {
    // === matches the executor registered for this very state object, not one that only compares
    // equal.
    val executor = DefaultProfilerExecutorGroup.getInstance()!!.run { childExecutors().first { getRegisteredSettings(it.id)!!.state === jfr } }
    // StringBuffer, because the listener appends from the process output thread while the test
    // thread reads after waitFor.
    val out = StringBuffer()
    lateinit var handler: ProcessHandler
    SwingUtilities.invokeAndWait {
      ExecutionEnvironmentBuilder.create(project, executor, ApplicationConfiguration("Rec", project, "Rec", dir.path)).buildAndExecute {
        handler = it!!.processHandler!!.apply { addProcessListener(object : ProcessListener {
          override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) { out.append(event.text) }
        }) }
      }
    }
    assertTrue(handler.waitFor(60_000), "Rec did not end: $out")
    // e.g. an argument filename="/tmp/r/Rec.jfr" gives /tmp/r/Rec.jfr, which is deleted when this
    // JVM exits.
    Regex("filename=\"([^\"]+)").find(out)?.let { File(it.groupValues[1]).deleteOnExit() } // not to fill ~/snapshots
    parts.forEach { assertTrue(it in out, "no $it in: $out") }
  }

  @Test
  fun `settings file and options chosen on the settings page reach the launched JVM's recording`() {
    val saved = jfr.startSetting to jfr.flightRecorderOptions
    fun edit(ui: List<Component>, options: String) { ui.filterIsInstance<RawCommandLineEditor>().single().textField.text = options }
    val jfc = File(dir, "my settings.jfc").apply { // default.jfc sampling every 17 ms
      val text = File(System.getProperty("java.home"), "lib/jfr/default.jfc").readText()
      // Takes the shortest text from "jdk.ExecutionSample" to the end of its period element's
      // opening tag and replaces that element's value. In "$117 ms" Java reads $1 as the group
      // because there is no group 11, so the value becomes "17 ms".
      writeText(text.replaceFirst(Regex("(?s)(\"jdk.ExecutionSample\".*?name=\"period\"[^>]*>)[^<]*"), "$117 ms"))
    }
    // Expected in Rec's input arguments, e.g. -XX:FlightRecorderOptions=stackdepth=96.
    val options = "-XX:FlightRecorderOptions=stackdepth="
    try {
      settings { it.filterIsInstance<JRadioButton>()[0].doClick(); edit(it, "stackdepth=96") } // Default
      // The trailing space after the period matches the separator Rec prints, so a longer value
      // that only starts the same way does not pass.
      profileRec("settings=default", "period=${Configuration.getConfiguration("default").settings["jdk.ExecutionSample#period"]} ", options + 96)
      // Radio button index 2 chooses a settings file, whose path goes into the browse field; the
      // space in "my settings.jfc" stays in the path that must reach the JVM.
      settings { it.filterIsInstance<JRadioButton>()[2].doClick(); it.filterIsInstance<TextFieldWithBrowseButton>().single().text = jfc.path }
      profileRec(jfc.path, "period=17 ms ", options + 96)
      settings { edit(it, "stackdepth=80") } // the file stays chosen
      profileRec(jfc.path, "period=17 ms ", options + 80)
    }
    finally {
      jfr.startSetting = saved.first
      jfr.flightRecorderOptions = saved.second
    }
  }
}
