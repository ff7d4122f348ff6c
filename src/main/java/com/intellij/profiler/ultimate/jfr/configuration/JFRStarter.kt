/*
 * A profiler starter whose applicability check returns true for any project, without looking at
 * it.
 */
package com.intellij.profiler.ultimate.jfr.configuration

import com.intellij.openapi.project.Project
import com.intellij.profiler.ultimate.JvmProfilerStarter

internal object JFRStarter : JvmProfilerStarter {
  override fun isApplicable(project: Project): Boolean {
    return true
  }
}
