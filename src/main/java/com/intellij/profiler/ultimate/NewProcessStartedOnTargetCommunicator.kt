/*
 * Handles a profiled process started on a remote target and adds the step of copying the profiler
 * dump back. The target environment is requested from the provider only when the download runs,
 * not at construction.
 */
package com.intellij.profiler.ultimate

import com.intellij.execution.process.BaseOSProcessHandler
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.value.downloadFromTarget
import com.intellij.openapi.progress.ProgressIndicator
import java.nio.file.Path

class NewProcessStartedOnTargetCommunicator(
  targetName: String,
  private val targetEnvironmentProvider: () -> TargetEnvironment?,
  targetProcessHandler: BaseOSProcessHandler
) : NewProcessStartedExternallyCommunicator(targetName, targetProcessHandler) {

  /**
   * Re-declares the handler so this class exposes it with the BaseOSProcessHandler type.
   */
  override val targetProcessHandler: BaseOSProcessHandler = targetProcessHandler

  /**
   * Throws IllegalStateException with a localized message when the provider has no environment at
   * call time.
   */
  fun performDownload(profilerDumpPath: Path, progressIndicator: ProgressIndicator) {
    val targetEnvironment = targetEnvironmentProvider()
    if (targetEnvironment != null) {
      targetEnvironment.downloadFromTarget(profilerDumpPath, progressIndicator)
    } else {
      throw IllegalStateException(profilerMessage("download.profiler.dump.from.target.failed.environment.missing"))
    }
  }
}
