// Stand-in for the IntelliJ Platform: RevealFileAction (shows a file in the system file manager)
package com.intellij.ide.actions

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import java.awt.Desktop
import java.io.File
import java.nio.file.Path

object RevealFileAction {
  @JvmStatic fun getActionName(): String = getFileManagerName().let { if (SystemInfo.isMac) "Reveal in $it" else "Open in $it" }
  @JvmStatic fun getFileManagerName(): String = if (SystemInfo.isMac) "Finder" else if (SystemInfo.isWindows) "Explorer" else "Files"

  /** Opens the folder holding [file] (selecting the file where the desktop can). */
  @JvmStatic fun openFile(file: File) {
    try {
      val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
      when {
        desktop != null && desktop.isSupported(Desktop.Action.BROWSE_FILE_DIR) -> desktop.browseFileDirectory(file)
        SystemInfo.isMac -> ProcessBuilder("open", "-R", file.path).start()
        SystemInfo.isWindows -> ProcessBuilder("explorer", "/select,", file.path).start()
        desktop != null && desktop.isSupported(Desktop.Action.OPEN) -> desktop.open(file.parentFile ?: file)
        else -> ProcessBuilder("xdg-open", (file.parentFile ?: file).path).start()
      }
    }
    catch (e: Exception) {
      Logger.getInstance(RevealFileAction::class.java).warn("Cannot reveal $file", e)
    }
  }

  @JvmStatic fun openFile(file: Path) = openFile(file.toFile())
}
