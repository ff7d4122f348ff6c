// Stand-in for the IntelliJ Platform: FontPreferences' defaults
package com.intellij.openapi.editor.colors

object FontPreferences {
  const val DEFAULT_FONT_SIZE = 13
}
