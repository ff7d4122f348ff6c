package com.intellij.profiler.ultimate.hprof.impl

import com.intellij.profiler.ultimate.hprof.api.visitors.MuiVisitor

internal class HprofDumpForEachInstanceClosure3(val receiver: MuiVisitor<HprofObject>) : (HprofObject) -> Boolean {
  override fun invoke(it: HprofObject): Boolean =
    receiver.accept(it)

}
