/*
 * Bundles an agent path, its options and a project, and on construction reserves a jfr snapshot
 * file named from the given name and the current time.
 */
package com.intellij.profiler.ultimate.async

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.profiler.SnapshotFile
import com.intellij.profiler.ultimate.JavaProfilerOptions
import com.intellij.profiler.ultimate.async.configurations.AgentOptions
import com.intellij.profiler.ultimate.snapshots.SnapshotFolder
import java.io.File

class AgentConfiguration(
  val agentPath: String,
  val options: AgentOptions,
  name: String,
  val project: Project
) : JavaProfilerOptions {
  override val resultSnapshot: SnapshotFile = SnapshotFolder.tryCreateFile(name, System.currentTimeMillis(), "jfr", project)

  /**
   * Created only on first access, in the temp directory, with a prefix taken from the snapshot's
   * dump file name; the true flag asks for deletion on exit.
   */
  val logFile: File by lazy { FileUtil.createTempFile(resultSnapshot.dumpFile.name, ".log.txt", true) }

  override fun toString(): String {
    return "AgentConfiguration(agentPath='$agentPath', options=$options, resultSnapshot=$resultSnapshot)"
  }
}
