// Stand-in for the IntelliJ Platform: CopyProvider and TextCopyProvider (copies the lines to the system clipboard)
package com.intellij.ide

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.ide.CopyPasteManager
import java.awt.datatransfer.StringSelection

interface CopyProvider {
  fun performCopy(dataContext: DataContext)
  fun isCopyEnabled(dataContext: DataContext): Boolean
  fun isCopyVisible(dataContext: DataContext): Boolean
  fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}

abstract class TextCopyProvider : CopyProvider {
  abstract fun getTextLinesToCopy(): Collection<String>?

  override fun performCopy(dataContext: DataContext) {
    val lines = getTextLinesToCopy() ?: return
    CopyPasteManager.getInstance().setContents(StringSelection(lines.joinToString("\n")))
  }

  override fun isCopyEnabled(dataContext: DataContext): Boolean = !getTextLinesToCopy().isNullOrEmpty()
  override fun isCopyVisible(dataContext: DataContext): Boolean = true
}
