package com.intellij.profiler.ultimate.hprof.impl

import com.intellij.profiler.ultimate.hprof.api.visitors.MuiVisitor

internal class HprofDumpForEachInstanceClosure(val block: MuiVisitor<HprofObject>) : (HprofObject) -> Boolean {
  override fun invoke(it: HprofObject): Boolean = block.accept(it)
}
