/*
 * Checks a snapshot folder in three steps and reports the first step that fails as a
 * ValidationFailure, or ValidationSuccess when all pass. The failure carries the folder, the
 * failed state and a message built once when it is created. A caller holding a failure can call
 * notifyCreateInTempDirectory, which wraps that message in a warning balloon in the profiler tool
 * window of the given project.
 */
package com.intellij.profiler.ultimate.snapshots

import com.intellij.openapi.project.Project
import com.intellij.profiler.ProfilerToolWindowManager
import com.intellij.profiler.ultimate.profilerMessage
import java.nio.file.Files
import java.nio.file.Path

/** Checks that a snapshot folder exists, is a folder and can be written to. */
class SnapshotFolderValidator {
  enum class FolderState { NOT_EXISTS, NOT_DIRECTORY, NOT_WRITABLE }

  sealed class ValidationResult
  object ValidationSuccess : ValidationResult()

  class ValidationFailure(val folder: Path, val folderState: FolderState) : ValidationResult() {
    val message: String = when (folderState) {
      FolderState.NOT_EXISTS -> profilerMessage("snapshot.folder.validation.not.exists", folder)
      FolderState.NOT_DIRECTORY -> profilerMessage("snapshot.folder.validation.not.directory", folder)
      FolderState.NOT_WRITABLE -> profilerMessage("snapshot.folder.validation.not.writable", folder)
    }

    fun notifyCreateInTempDirectory(project: Project) {
      ProfilerToolWindowManager.getInstance(project).showWarningBalloon(profilerMessage("snapshot.folder.validation.temp.used", message))
    }
  }

  /**
   * Order matters: a missing path would also fail isDirectory and isWritable, so existence is
   * tested first to report NOT_EXISTS. An existing writable plain file therefore gives
   * NOT_DIRECTORY.
   */
  fun validate(folder: Path): ValidationResult = when {
    !Files.exists(folder) -> ValidationFailure(folder, FolderState.NOT_EXISTS)
    !Files.isDirectory(folder) -> ValidationFailure(folder, FolderState.NOT_DIRECTORY)
    !Files.isWritable(folder) -> ValidationFailure(folder, FolderState.NOT_WRITABLE)
    else -> ValidationSuccess
  }
}
