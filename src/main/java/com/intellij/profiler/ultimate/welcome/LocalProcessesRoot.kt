/*
 * Tree node whose label comes from toString, which the cell renderer displays.
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.profiler.ultimate.profilerMessage

internal class LocalProcessesRoot {
  override fun toString() = profilerMessage("ui.profiler.welcome.screen.processes.locals")
}
