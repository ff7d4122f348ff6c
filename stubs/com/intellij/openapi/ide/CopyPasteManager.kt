// Stand-in for the IntelliJ Platform: CopyPasteManager (the system clipboard; a local one when headless)
package com.intellij.openapi.ide

import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.Transferable

open class CopyPasteManager {
  private val clipboard: Clipboard by lazy {
    if (GraphicsEnvironment.isHeadless()) Clipboard("local") else Toolkit.getDefaultToolkit().systemClipboard
  }

  open fun setContents(content: Transferable) = clipboard.setContents(content, null)

  companion object {
    private val instance = CopyPasteManager()
    @JvmStatic fun getInstance(): CopyPasteManager = instance
  }
}
