/*
 * A sunburst panel whose model calculation is passed in as a function, so callers can build a
 * panel without writing a subclass.
 */
package com.intellij.profiler.ultimate.hprof.ui.sunburst

import com.intellij.openapi.project.Project
import com.intellij.profiler.ultimate.hprof.api.MuiInstance
import com.intellij.profiler.ultimate.hprof.api.MuiSnapshot
import com.intellij.profiler.ultimate.hprof.api.MuiType

class SunburstPanelWithModel<T : MuiType, I : MuiInstance>(
  project: Project,
  private val block: (MuiSnapshot<T, I>) -> SunburstPanelModel,
) : SunburstPanel<T, I>(project) {
  /**
   * Each calculation hands the dump to block; the panel itself holds no other state.
   */
  override fun doCalculate(dump: MuiSnapshot<T, I>): SunburstPanelModel = block(dump)
}
