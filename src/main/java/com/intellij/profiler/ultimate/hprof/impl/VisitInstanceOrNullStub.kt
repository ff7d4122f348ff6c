/*
 * Adapts a MuiVisitor to nullable instances: null becomes a zero-element stub carrying the
 * null-value message, so the visitor still sees it.
 */
package com.intellij.profiler.ultimate.hprof.impl

import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.hprof.api.visitors.MuiVisitor

internal class VisitInstanceOrNullStub(val block: MuiVisitor<HprofObject>) : (HprofObject?) -> Boolean {
  override fun invoke(instance: HprofObject?): Boolean =
    block.accept(instance ?: HprofObject.createStub(0, profilerMessage("hprof.stub.null.value")))
}
