package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.openapi.progress.ProgressIndicator
import kotlin.math.abs

/** Passes the fraction to [indicator] only in steps of one percent, calling [onStep] (indicator, fraction) at each step. */
class OnePercentProgressIndicator(private val indicator: ProgressIndicator, private val onStep: (ProgressIndicator, Double) -> Unit)
  : ProgressIndicator by indicator {
  private var last = -1.0

  override var fraction: Double
    get() = indicator.fraction
    set(value) {
      if (abs(value - last) >= 0.01) {
        last = value
        indicator.fraction = value
        onStep(indicator, value)
      }
    }
}
