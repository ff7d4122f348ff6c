/*
 * Defines the progress steps of loading a recording. Each step holds a total set by the tracker
 * and a counter that readers add to, possibly from several threads, hence the atomic counter and
 * the volatile total. The three concrete steps differ only in the NAME the tracker switches by and
 * their message text.
 */
package com.intellij.profiler.ultimate.jfr

import com.intellij.profiler.ultimate.profilerMessage
import java.util.concurrent.atomic.AtomicLong

/** A step of [MultipleStepsProgressTracker]: [fullProgress] units of work, of which [addProgress] reports the done ones. */
abstract class ProgressTrackerStep(val name: String, val text: String) {
  @Volatile var fullProgress: Long = 0
  private val progress = AtomicLong()

  fun addProgress(steps: Long) {
    progress.addAndGet(steps)
  }

  /**
   * Clamped to 0..1: with fullProgress 0 the fraction is 0, and 150 done out of 100 gives 1.0.
   */
  fun getCurrentFraction(): Double = if (fullProgress <= 0) 0.0 else minOf(1.0, progress.get().toDouble() / fullProgress)
}

class ReadingJfrProgressStep : ProgressTrackerStep(NAME, profilerMessage("jfr.parser.progress.reading")) {
  companion object { const val NAME = "reading" }
}

class ResolvingNativeSymbolsProgressStep : ProgressTrackerStep(NAME, profilerMessage("jfr.parser.progress.resolving.native.symbols")) {
  companion object { const val NAME = "resolving" }
}

class BuildingModelProgressStep : ProgressTrackerStep(NAME, profilerMessage("jfr.parser.progress.building.model")) {
  companion object { const val NAME = "building" }
}
