/*
 * Maps any heap element to its retained size, using 0 for elements that are not instances.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.hprof.api.MuiElement
import com.intellij.profiler.ultimate.hprof.api.MuiInstance

internal object ElementRetainedSizeSelector : (MuiElement) -> Long {
  override fun invoke(it: MuiElement): Long {
    return (it as? MuiInstance)?.retainedSize ?: 0L
  }
}
