/*
 * Keeps the user's snapshot folder in the profiler UI settings and creates snapshot files in it.
 * When the folder fails validation, a temp file is used instead. tryCreateFile takes the stored
 * folder or the default one and checks it with SnapshotFolderValidator. It then either picks a
 * free file name in that folder, or notifies, logs and creates a temp file. chooseViaDialog edits
 * the folder in a validated dialog and writes it only on OK, and createChooseFolderAction wraps
 * that dialog in an action.
 */
package com.intellij.profiler.ultimate.snapshots

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextBrowseFolderListener
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.io.FileUtil
import com.intellij.profiler.CommonProfilerUISettings
import com.intellij.profiler.SnapshotFile
import com.intellij.profiler.api.ProfilerDumpWriterBase
import com.intellij.profiler.getDefaultSnapshotFolder
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.dialog
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.COLUMNS_LARGE
import com.intellij.ui.dsl.builder.LabelPosition
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.builder.panel
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.absolutePathString

object SnapshotFolder {
  /**
   * A missing or blank setting reads as null, so callers fall back to the default folder; the
   * private setter stores an absolute path string, and null clears the setting.
   */
  var path: Path?
    get() = CommonProfilerUISettings.instance.state.snapshotOptions.folder?.takeIf { it.isNotBlank() }?.let { Path.of(it) }
    private set(value) { CommonProfilerUISettings.instance.state.snapshotOptions.folder = value?.absolutePathString() }

  fun tryCreateFile(name: String, timestampMs: Long, fileExtension: String, project: Project?): SnapshotFile {
    // The anonymous writer exists only to reuse dumpFileName, which is derived from name and
    // timestamp; nothing here calls writeDump.
    val fileName = object : ProfilerDumpWriterBase(name, timestampMs, null) {
      override fun writeDump(outputFile: File, indicator: ProgressIndicator) { /* only used to build the dump file name */ }
    }.dumpFileName

    return tryCreateFile(fileName, fileExtension, project)
  }

  fun tryCreateFile(fileName: String, fileExtension: String, project: Project?): SnapshotFile {
    // Assigned in both branches; true for a temp-directory file, and also for a valid folder when
    // running in unit-test mode.
    var usedTempDir: Boolean

    // Only the default folder is created on demand; a configured folder goes to validation as it
    // is, so a missing one fails there.
    val file = (path ?: getDefaultSnapshotFolder().apply { Files.createDirectories(this) }).let { snapshotsFolder ->
      when (val validationResult = SnapshotFolderValidator().validate(snapshotsFolder)) {
        is SnapshotFolderValidator.ValidationFailure -> {
          if (project != null) {
            // Notification needs a project, but the usage log below runs with or without one.
            validationResult.notifyCreateInTempDirectory(project)
          }
          ProfilerUsageTriggerCollector.logBadSnapshotFolder(project, validationResult.folderState)
          usedTempDir = true
          // This branch creates the file on disk, with deleteOnExit false so the snapshot outlives
          // the IDE session.
          FileUtil.createTempFile(File(FileUtil.getTempDirectory()), fileName, ".$fileExtension", false, /* deleteOnExit = */ false)
        }
        else -> {
          usedTempDir = ApplicationManager.getApplication().isUnitTestMode
          // The name is sanitized first; if it is taken, a sequential variant is chosen, and the
          // result is a file that does not exist yet rather than a created one.
          FileUtil.findSequentNonexistentFile(snapshotsFolder.toFile(), FileUtil.sanitizeFileName(fileName), fileExtension)
        }
      }
    }

    return SnapshotFile(file, usedTempDir)
  }

  fun chooseViaDialog(
    project: Project,
    onFolderChange: (Path?) -> Unit = {},
  ): Boolean {
    val pathChooser = TextFieldWithBrowseButton.NoPathCompletion().apply {
      (this.textField as? JBTextField)?.emptyText?.text = getDefaultSnapshotFolder().toString()

      text = path?.absolutePathString() ?: ""
      addBrowseFolderListener(TextBrowseFolderListener(FileChooserDescriptorFactory.createSingleFolderDescriptor(), project))
    }

    val folderSelectionDialog = dialog(
                                          profilerMessage("ui.profiler.welcome.screen.snapshots.noFolder.title"),
                                          panel {
                                            row {
                                              cell(pathChooser)
                                                .label(profilerMessage("ui.profiler.welcome.screen.snapshots.noFolder.label.text"),
                                                LabelPosition.TOP
                                              )
                                                .comment(profilerMessage("ui.profiler.welcome.screen.snapshots.noFolder.comment.text"))
                                                .align(AlignX.FILL)
                                                .columns(COLUMNS_LARGE)
                                            }
                                          },
                                          focusedComponent = pathChooser.textField,
                                          validate = {
                                        val path = pathChooser.text.takeIf(String::isNotBlank) ?: return@dialog null
                                        when (val result = SnapshotFolderValidator().validate(Path.of(path))) {
                                          is SnapshotFolderValidator.ValidationFailure -> {
                                            listOf(ValidationInfo(result.message, pathChooser.textField))
                                          }
                                          else -> {
                                            null
                                          }
                                        }
                                      })

    // The path and callback are updated only when the user presses OK; Cancel leaves the setting
    // untouched and returns false.
    return folderSelectionDialog.showAndGet().also { result ->
      if (result) {
        // Blank text becomes null, which clears the stored folder.
        val newPath = pathChooser.text.takeIf(String::isNotBlank)?.let { Path.of(pathChooser.text) }
        path = newPath
        onFolderChange(newPath)
      }
    }
  }

  /**
   * onAction runs before the dialog opens; without a project in the event nothing happens, and the
   * dialog's result is ignored.
   */
  fun createChooseFolderAction(onAction: (Project) -> Unit = {}): DumbAwareAction =
    DumbAwareAction.create(profilerMessage("ui.profiler.welcome.screen.snapshots.setFolder")) { event ->
      event.project?.let { project ->
        onAction(project)
        chooseViaDialog(project)
      }
    }
}
