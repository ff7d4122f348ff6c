/*
 * Supplies speed-search text for a class by delegating to the panel's current class-to-string
 * converter, which may return null.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.hprof.api.MuiType

internal class ClassSpeedSearchText(
  private val panel: ClassHistogramPanel<*, *>
) : (MuiType) -> String? {
  override fun invoke(it: MuiType): String? {
    return panel.hprofClassToStringConvertor.convert(it)
  }
}
