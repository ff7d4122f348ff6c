// Stand-in for the IntelliJ Platform: FontPreferences' defaults
package com.intellij.openapi.editor.colors

object FontPreferences {
  const val DEFAULT_FONT_NAME = "JetBrains Mono"
  const val DEFAULT_FONT_SIZE = 13
  const val DEFAULT_LINE_SPACING = 1.2f
}
