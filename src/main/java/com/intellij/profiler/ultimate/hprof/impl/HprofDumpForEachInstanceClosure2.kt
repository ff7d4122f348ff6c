package com.intellij.profiler.ultimate.hprof.impl

import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.hprof.api.visitors.MuiVisitor

internal class HprofDumpForEachInstanceClosure2(val block: MuiVisitor<HprofObject>) : (HprofObject?) -> Boolean {
  override fun invoke(it: HprofObject?): Boolean =
    block.accept(it ?: HprofObject.createStub(0, profilerMessage("hprof.stub.null.value")))
}
