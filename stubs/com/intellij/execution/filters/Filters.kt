// Stand-in for the IntelliJ Platform: console Filter and HyperlinkInfo
package com.intellij.execution.filters

import com.intellij.openapi.project.Project

interface Filter {
  fun applyFilter(line: String, entireLength: Int): Result?

  open class Result(val highlightStartOffset: Int, val highlightEndOffset: Int, val hyperlinkInfo: HyperlinkInfo?)
}

fun interface HyperlinkInfo {
  fun navigate(project: Project)
}
