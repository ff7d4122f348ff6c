// Stand-in for the IntelliJ Platform: CopyPasteManager (the system clipboard; a local one when headless)
package com.intellij.openapi.ide

import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

open class CopyPasteManager {
  private val clipboard: Clipboard by lazy {
    if (GraphicsEnvironment.isHeadless()) Clipboard("local") else Toolkit.getDefaultToolkit().systemClipboard
  }

  open fun setContents(content: Transferable) = clipboard.setContents(content, null)
  open val contents: Transferable? get() = clipboard.getContents(null)
  open fun <T> getContents(flavor: DataFlavor): T? {
    @Suppress("UNCHECKED_CAST")
    return contents?.takeIf { it.isDataFlavorSupported(flavor) }?.getTransferData(flavor) as T?
  }

  companion object {
    private val instance = CopyPasteManager()
    @JvmStatic fun getInstance(): CopyPasteManager = instance
  }
}
