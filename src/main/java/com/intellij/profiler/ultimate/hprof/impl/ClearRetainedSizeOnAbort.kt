/*
 * Zeroes a class's retained size when retained size calculation is aborted.
 */
package com.intellij.profiler.ultimate.hprof.impl

internal object ClearRetainedSizeOnAbort : (Long, HprofClass) -> Unit {
  override fun invoke(classId: Long, clazz: HprofClass) {
    clazz.retainedSize_ = 0L
  }
}
