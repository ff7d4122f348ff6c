// Stand-in for the IntelliJ Platform: FreezeProfiler, profilers that the IDE starts when its UI thread freezes
package com.intellij.diagnostic

import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.extensions.ExtensionPointName
import java.nio.file.Path

interface FreezeProfiler {
  /** A freeze began; the profiler's report goes to [reportDir]. */
  fun start(reportDir: Path)

  fun stop()

  fun getAttachments(reportDir: Path): List<Attachment>

  fun checkCrash(crashContent: String) {}

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<FreezeProfiler>("com.intellij.diagnostic.freezeProfiler")
  }
}
