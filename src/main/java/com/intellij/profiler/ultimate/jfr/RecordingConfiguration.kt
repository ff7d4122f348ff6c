package com.intellij.profiler.ultimate.jfr

import com.intellij.openapi.project.Project
import com.intellij.profiler.SnapshotFile
import com.intellij.profiler.ultimate.JavaProfilerOptions
import com.intellij.profiler.ultimate.snapshots.SnapshotFolder

/** A JFR recording to make: its [name] in the JVM and the file it is written to. */
class RecordingConfiguration private constructor(val name: String, override val resultSnapshot: SnapshotFile) : JavaProfilerOptions {
  /** The JFR.start / -XX:StartFlightRecording options for [startSetting] ("default", "profile" or a .jfc file). */
  fun startCommand(startSetting: String?): List<String> {
    val settings = startSetting?.takeIf { it.isNotBlank() } ?: "default"
    return listOf("name=$name",
                  "settings=" + if (settings == "default" || settings == "profile") settings else quote(settings),
                  "dumponexit=true",
                  "filename=${quote(resultSnapshot.dumpFile.absolutePath)}")
  }

  private fun quote(s: String) = "\"$s\""

  override fun toString(): String = "RecordingConfiguration(name='$name', resultSnapshot=$resultSnapshot)"

  companion object {
    fun create(name: String, timestamp: Long = System.currentTimeMillis(), project: Project): RecordingConfiguration =
      // the JVM keeps quotes of -XX:StartFlightRecording's name, so the name is left without characters to quote
      RecordingConfiguration(name.replace(Regex("[^A-Za-z0-9_.-]"), "_"), SnapshotFolder.tryCreateFile(name, timestamp, "jfr", project))
  }
}
