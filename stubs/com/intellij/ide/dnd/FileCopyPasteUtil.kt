// Stand-in for the IntelliJ Platform: FileCopyPasteUtil (files dropped or pasted)
package com.intellij.ide.dnd

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File
import java.nio.file.Path

object FileCopyPasteUtil {
  @JvmStatic fun isFileListFlavorAvailable(flavors: Array<DataFlavor>): Boolean = flavors.any { it == DataFlavor.javaFileListFlavor }

  @JvmStatic
  fun getFiles(transferable: Transferable?): List<Path>? {
    if (transferable == null || !transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return null
    return (transferable.getTransferData(DataFlavor.javaFileListFlavor) as? List<*>)?.filterIsInstance<File>()?.map { it.toPath() }
  }

}
