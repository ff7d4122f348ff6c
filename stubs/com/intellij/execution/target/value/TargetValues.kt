// Stand-in for the IntelliJ Platform: downloading a file from a run target (a no-op for the local machine)
package com.intellij.execution.target.value

import com.intellij.execution.target.LocalTargetEnvironment
import com.intellij.execution.target.TargetEnvironment
import com.intellij.openapi.progress.ProgressIndicator
import java.nio.file.Path

fun TargetEnvironment.downloadFromTarget(localPath: Path, progressIndicator: ProgressIndicator) {
  check(this is LocalTargetEnvironment) { "Cannot download $localPath from $this: only the local target is supported" }
}
