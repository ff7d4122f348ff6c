/*
 * Lets the user pick a single file and imports it as an HPROF dump through the shared profiler
 * import path. The import is tagged as coming from an opened file at this action's place.
 */
package com.intellij.profiler.ultimate.hprof

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.profiler.actions.ImportProfilerResultAction
import com.intellij.profiler.statistics.SnapshotImportEventData
import com.intellij.profiler.statistics.SnapshotImportOrigin
import com.intellij.profiler.statistics.SnapshotImportSource
import com.intellij.profiler.ultimate.profilerMessage
import java.io.File

class OpenHprofDumpAction : DumbAwareAction(profilerMessage("hprof.open.action")) {
  override fun actionPerformed(e: AnActionEvent) {
    // Without a project there is nowhere to open the dump, so the action does nothing.
    val project = e.project ?: return
    val descriptor = FileChooserDescriptorFactory.createSingleFileDescriptor()
      .withHideIgnored(false)
      .withTitle(profilerMessage("hprof.open.action"))
    // If the user cancels the chooser, nothing is imported.
    val vFile = FileChooser.chooseFile(descriptor, project, null) ?: return
    // A new provider is created for each import, and the chosen file is opened by its path.
    ImportProfilerResultAction.importProfilerDump(project, File(vFile.path), HProfDumpParserProvider(), null, null,
                                                  SnapshotImportEventData(SnapshotImportOrigin.OPEN_FILE,
                                                                          SnapshotImportSource.DedicatedActionPlace(e.place)))
  }
}
