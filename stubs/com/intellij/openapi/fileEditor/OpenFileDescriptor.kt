// Stand-in for the IntelliJ Platform: OpenFileDescriptor (no editor here: opens the file with the desktop's application)
package com.intellij.openapi.fileEditor

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Desktop

open class OpenFileDescriptor(val project: Project, val file: VirtualFile, val line: Int, val column: Int) {
  fun navigate(requestFocus: Boolean) {
    try {
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) Desktop.getDesktop().open(file.toNioPath().toFile())
    }
    catch (e: Exception) {
      Logger.getInstance(OpenFileDescriptor::class.java).warn("Cannot open $file", e)
    }
  }

  fun navigateInEditor(project: Project, requestFocus: Boolean): Boolean { navigate(requestFocus); return true }
}
