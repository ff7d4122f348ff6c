package com.intellij.profiler.ultimate.hprof.impl

internal class HprofDumpGetAllReferenceFieldsClosure(val referenceId: Long) : (HprofField) -> Boolean {
  override fun invoke(p1: HprofField) = (p1.value as? HprofRecord)?.id == referenceId
}
