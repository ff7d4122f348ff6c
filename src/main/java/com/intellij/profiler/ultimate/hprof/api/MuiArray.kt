package com.intellij.profiler.ultimate.hprof.api

import com.intellij.profiler.ultimate.hprof.api.visitors.MuiVisitor

interface MuiArray : MuiInstance {
  fun getValueCount(): Int

  /** Visits at most [count] values starting at index [offset]. */
  fun forEachArrayValue(count: Int, offset: Int, visitor: MuiVisitor<MuiValue<*>>)
}

val MuiArray.valueCount: Int get() = getValueCount()
