package com.intellij.profiler.ultimate.hprof.impl

import com.intellij.profiler.ultimate.hprof.utils.IntMultimap

internal class HprofDumpCalculatedDominatorTaskCalculateGraphClosure1x2(private val inbounds: IntMultimap) : (Int) -> IntArray {
  override fun invoke(node: Int): IntArray = inbounds.get(node)
}
