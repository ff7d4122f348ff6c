// Stand-in for the IntelliJ Platform: JBUIScale (scale 1)
package com.intellij.ui.scale

object JBUIScale {
  @JvmStatic fun scale(i: Int): Int = i
}
