// Stand-in for the IntelliJ Platform: ContentsUtil
package com.intellij.util

import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager

object ContentsUtil {
  @JvmStatic
  fun addContent(manager: ContentManager, content: Content, select: Boolean) {
    manager.addContent(content)
    if (select) manager.setSelectedContent(content)
  }
}
