/*
 * Looks up the IDE freeze profiler class registered under the freezeProfiler extension point and
 * drives it through start and stop. System properties switch it on: withProperties sets them for
 * one block and restores the old values afterwards, and internalProfiler() gets the instance while
 * idea.is.internal is true. One test checks that a run around spinForJfr leaves a snapshot.jfr
 * that the JFR parser reads with samples of that method. The other checks that the class refuses
 * to be made outside internal and EAP builds and writes nothing when freeze.reporter.profiling is
 * false.
 */
package com.intellij.profiler.ultimate.run

import com.intellij.diagnostic.FreezeProfiler
import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.profiler.api.Success
import com.intellij.profiler.newTestProject
import com.intellij.profiler.samplesOf
import com.intellij.profiler.spinForJfr
import com.intellij.profiler.ultimate.jfr.JFRFileParser
import java.lang.reflect.InvocationTargetException
import java.nio.file.Files
import kotlin.io.path.exists
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** The IDE's freeze profiler, as IntelliJ finds it through the extension point plugin.xml registers it on. */
class AsyncFreezeProfilerTest {
  /**
   * single() requires exactly one registration, and the !! fails if it has no implementation
   * attribute.
   */
  private val className = PluginXml.extensions("com.intellij.diagnostic.freezeProfiler").single()["implementation"]!!

  /** Runs [block] with the system properties [values] (null: unset), then puts the old ones back. */
  private fun <T> withProperties(vararg values: Pair<String, String?>, block: () -> T): T {
    // Old values are taken before any are set; an unset key keeps null, so restoring clears it
    // again.
    val old = values.map { (key, _) -> key to System.getProperty(key) }
    fun set(pairs: List<Pair<String, String?>>) = pairs.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
    set(values.toList())
    // Restores in finally, so a throwing block still restores; e.g. with a unset, ("a" to "x")
    // sets a=x, runs the block, then clears a.
    try { return block() } finally { set(old) }
  }

  private fun internalProfiler() = withProperties("idea.is.internal" to "true") {
    // From the extension list made while the property is set, picks the instance of the registered
    // class.
    FreezeProfiler.EP_NAME.extensionList.single { it.javaClass.name == className }
  }

  @Test
  fun `in an internal build a freeze leaves snapshot jfr with the busy method`() {
    val profiler = internalProfiler()
    val dir = Files.createTempDirectory("freeze")
    withProperties("idea.is.internal" to "true") {
      profiler.start(dir)
      spinForJfr()
      profiler.stop()
    }
    val snapshot = dir.resolve("snapshot.jfr").toFile()
    val result = JFRFileParser(newTestProject()).parse(snapshot, EmptyProgressIndicator())
    assertTrue(result is Success, "$result")
    assertTrue((result as Success).data.samplesOf("spinForJfr") > 0)
  }

  @Test
  fun `outside EAP and internal builds it declines, and with profiling off in the registry it records nothing`() {
    withProperties("idea.is.internal" to null, "idea.is.eap" to null) {
      // Reflective instantiation wraps the constructor's exception, so its cause is the one
      // checked.
      val e = assertThrows(InvocationTargetException::class.java) { PluginXml.instantiate<FreezeProfiler>(className) }
      assertTrue(e.cause is ExtensionNotApplicableException, "${e.cause}")
    }
    val profiler = internalProfiler()
    val dir = Files.createTempDirectory("freeze")
    withProperties("freeze.reporter.profiling" to "false") {
      profiler.start(dir)
      profiler.stop()
    }
    assertFalse(dir.resolve("snapshot.jfr").exists())
  }
}
