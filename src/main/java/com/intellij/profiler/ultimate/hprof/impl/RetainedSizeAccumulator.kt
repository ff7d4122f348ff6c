/*
 * Adds each record's retained size to the total of its class. It skips the record when a nearby
 * dominator has the same class, because that ancestor's retained size already includes this
 * object. It also advances a shared counter for progress.
 */
package com.intellij.profiler.ultimate.hprof.impl

import com.intellij.openapi.progress.ProgressIndicator
import java.util.concurrent.atomic.AtomicReference

internal class RetainedSizeAccumulator(
  private val dump: HprofDump,
  private val indicator: ProgressIndicator?,
  private val counter: AtomicReference<Long?>
) : (Int, Long, Long, Long, Int, Long) -> Boolean {
  override operator fun invoke(
    id: Int,
    recordPosition: Long,
    recordSize: Long,
    classId: Long,
    color: Int,
    retainedSize: Long
  ): Boolean {
    var increase = true
    var d = dump.getRawDominator(id)
    var attempts = 5
    // At most five ancestors are checked: attempts goes 4, 3, 2, 1, 0 and then stops. A record
    // with no dominator is always counted.
    while (d != -1 && increase && --attempts >= 0) {
      increase = classId != dump.index.getClassId(d)
      if (increase) {
        d = dump.getRawDominator(d)
      }
    }

    if (increase) {
      val clazz = dump.classes[classId]!!
      clazz.retainedSize_ = (clazz.retainedSize_ ?: 0L) + retainedSize
    }

    if (indicator != null) {
      val current = counter.get()!!
      counter.set(current + 1)
      dump.update(indicator, current)
    }

    return true
  }
}
