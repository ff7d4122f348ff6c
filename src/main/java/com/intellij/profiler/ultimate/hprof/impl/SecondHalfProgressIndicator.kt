package com.intellij.profiler.ultimate.hprof.impl

import com.intellij.openapi.progress.ProgressIndicator

/** Progress of the last part of the retained size calculation: the second half of [indicator]. */
class SecondHalfProgressIndicator(private val indicator: ProgressIndicator) : ProgressIndicator by indicator {
  /**
   * The wrapped work reports 0..1 and this maps it onto 0.5..1.0 of the shared indicator. For
   * example, 0.2 is stored as 0.6. The getter returns the shared value, so it reads back the
   * mapped 0.6.
   */
  override var fraction: Double
    get() = indicator.fraction
    set(value) {
      indicator.fraction = 0.5 + value / 2
    }
}
