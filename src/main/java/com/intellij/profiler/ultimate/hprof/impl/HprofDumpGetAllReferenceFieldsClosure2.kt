package com.intellij.profiler.ultimate.hprof.impl

internal object HprofDumpGetAllReferenceFieldsClosure2 : (HprofField) -> String {
  override fun invoke(p1: HprofField) = p1.name
}
