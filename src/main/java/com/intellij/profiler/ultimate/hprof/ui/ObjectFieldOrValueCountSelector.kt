/*
 * Counts an instance's contents: fields for a record, values for an array, and 0 for any other
 * kind.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.hprof.api.MuiArray
import com.intellij.profiler.ultimate.hprof.api.MuiInstance
import com.intellij.profiler.ultimate.hprof.api.MuiRecord

internal object ObjectFieldOrValueCountSelector : (MuiInstance) -> Int {
  override fun invoke(it: MuiInstance): Int {
    // Records are checked first, so an instance matching both types gets its field count.
    return when (it) {
      is MuiRecord -> {
        it.fieldCount
      }
      is MuiArray -> {
        it.getValueCount()
      }
      else -> {
        0
      }
    }
  }
}
