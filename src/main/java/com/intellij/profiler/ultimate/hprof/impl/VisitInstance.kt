/*
 * Adapts a MuiVisitor to a function whose result is the visitor's keep-going answer.
 */
package com.intellij.profiler.ultimate.hprof.impl

import com.intellij.profiler.ultimate.hprof.api.visitors.MuiVisitor

internal class VisitInstance(val block: MuiVisitor<HprofObject>) : (HprofObject) -> Boolean {
  override fun invoke(instance: HprofObject): Boolean = block.accept(instance)
}
