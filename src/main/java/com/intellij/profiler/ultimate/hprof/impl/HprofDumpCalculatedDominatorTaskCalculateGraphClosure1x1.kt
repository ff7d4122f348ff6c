package com.intellij.profiler.ultimate.hprof.impl

import com.intellij.profiler.ultimate.hprof.utils.IntMultimap

internal class HprofDumpCalculatedDominatorTaskCalculateGraphClosure1x1(private val outbounds: IntMultimap) : (Int) -> IntArray {
  override fun invoke(node: Int): IntArray = outbounds.get(node)
}
