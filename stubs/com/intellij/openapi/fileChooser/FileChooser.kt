// Stand-in for the IntelliJ Platform: file chooser (a Swing JFileChooser)
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Component
import javax.swing.JFileChooser

/**
 * The three jar flags are accepted and then dropped, so jar files and their contents get no
 * special handling in this chooser.
 */
open class FileChooserDescriptor(
  val isChooseFiles: Boolean,
  val isChooseFolders: Boolean,
  isChooseJars: Boolean,
  isChooseJarsAsFiles: Boolean,
  isChooseJarContents: Boolean,
  val isChooseMultiple: Boolean,
) {
  var title: String? = null

  fun withTitle(title: String?): FileChooserDescriptor = apply { this.title = title }
  /**
   * The flag is ignored here; in IntelliJ it sets whether files the IDE ignores are hidden in the
   * chooser.
   */
  fun withHideIgnored(hide: Boolean): FileChooserDescriptor = this
}

object FileChooserDescriptorFactory {
  @JvmStatic fun createSingleFileDescriptor(): FileChooserDescriptor = FileChooserDescriptor(true, false, false, false, false, false)
  @JvmStatic fun createSingleFolderDescriptor(): FileChooserDescriptor = FileChooserDescriptor(false, true, false, false, false, false)
}

object FileChooser {
  @JvmStatic
  fun chooseFiles(descriptor: FileChooserDescriptor, parent: Component?, project: Project?, toSelect: VirtualFile?): Array<VirtualFile> {
    val chooser = JFileChooser(toSelect?.toNioPath()?.toFile() ?: project?.basePath?.let { java.io.File(it) })
    chooser.dialogTitle = descriptor.title
    chooser.isMultiSelectionEnabled = descriptor.isChooseMultiple
    chooser.fileSelectionMode = when {
      descriptor.isChooseFiles && descriptor.isChooseFolders -> JFileChooser.FILES_AND_DIRECTORIES
      descriptor.isChooseFolders -> JFileChooser.DIRECTORIES_ONLY
      else -> JFileChooser.FILES_ONLY
    }
    if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return emptyArray()
    val files = if (descriptor.isChooseMultiple) chooser.selectedFiles.toList() else listOfNotNull(chooser.selectedFile)
    return files.mapNotNull { LocalFileSystem.getInstance().findFileByIoFile(it) }.toTypedArray()
  }

  @JvmStatic
  fun chooseFile(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): VirtualFile? =
    chooseFiles(descriptor, null, project, toSelect).firstOrNull()

  @JvmStatic
  fun chooseFile(descriptor: FileChooserDescriptor, parent: Component?, project: Project?, toSelect: VirtualFile?): VirtualFile? =
    chooseFiles(descriptor, parent, project, toSelect).firstOrNull()
}
