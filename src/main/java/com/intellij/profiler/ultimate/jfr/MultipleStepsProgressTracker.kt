/*
 * Shows progress through a fixed list of named steps on a ProgressIndicator, each step owning an
 * equal share of the bar. The first switchToStep starts a task that calls updateIndicator every
 * 100 ms until stop cancels it. That task and the caller thread share currentStepIndex, so the
 * methods that touch it are synchronized.
 */
package com.intellij.profiler.ultimate.jfr

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class MultipleStepsProgressTracker(private val progressSteps: List<ProgressTrackerStep>, val indicator: ProgressIndicator) {
  private val stepFractionOfTotal = 1.0 / progressSteps.size
  /**
   * It is -1 before any step has started and progressSteps.size after stop; getCurrentStep returns
   * null in both cases.
   */
  private var currentStepIndex = -1 // Included in [-1; progressSteps.size]
  private var progressUIUpdater: ScheduledFuture<*>? = null

  init {
    require(progressSteps.isNotEmpty())

    // Names must be unique because switchToStep finds a step by the first matching name.
    val names = mutableSetOf<String>()
    for (step in progressSteps) {
      if (names.contains(step.name))
        throw IllegalArgumentException("All `progressSteps` should have unique names, '${step.name}' used twice.")
      names.add(step.name)
    }

    indicator.isIndeterminate = true
  }

  private fun getCurrentStep(): ProgressTrackerStep?  =
    if (currentStepIndex !in 0 until progressSteps.size) null else progressSteps[currentStepIndex]

  @Synchronized
  fun switchToStep(name: String, progressTotalSteps: Long): ProgressTrackerStep {
    val index = progressSteps.indexOfFirst { it.name == name }
    require(index >= 0) { "No such step: `$name`" }
    // Only forward moves pass, and steps may be skipped, e.g. 0 to 2. After stop the index equals
    // the list size, so every call fails here.
    require(index > currentStepIndex) { "Step `$name` is already finished" }

    if (progressUIUpdater == null) {
      progressUIUpdater = AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay({
                                                                                         updateIndicator()
                                                                                       }, 100, 100, TimeUnit.MILLISECONDS)
      // 10 FPS
    }

    currentStepIndex = index
    progressSteps[currentStepIndex].fullProgress = progressTotalSteps
    return progressSteps[currentStepIndex]
  }

  @Synchronized
  fun updateIndicator() {
    val step = getCurrentStep()
    if (step == null) {
      indicator.isIndeterminate = true
      return
    }

    indicator.text = step.text
    // Finished steps count as whole shares. With 4 steps, index 2 and a step fraction of 0.5, the
    // total is 0.25 * 2.5 = 0.625.
    val fraction = stepFractionOfTotal * (currentStepIndex + step.getCurrentFraction())
    if (fraction !in 0.0..1.0) {
      LOG.warn("${getCurrentStep()?.name} fraction: $fraction, should be in [0; 1]")
      indicator.isIndeterminate = true
    }
    else {
      // The bar never moves backward: a smaller value only turns it indeterminate and keeps the
      // old fraction.
      if (fraction < indicator.fraction) {
        indicator.isIndeterminate = true
        LOG.warn("${getCurrentStep()?.name} fraction: $fraction is less than indicator.fraction: ${indicator.fraction}")
      }
      else {
        indicator.isIndeterminate = false
        indicator.fraction = fraction
      }
    }
  }

  @Synchronized
  fun addProgress(steps: Long) {
    // Progress reported before the first step or after stop is dropped.
    getCurrentStep()?.addProgress(steps)
  }

  @Throws(ProcessCanceledException::class)
  fun checkCanceled() {
    indicator.checkCanceled()
  }

  @Synchronized
  fun stop() {
    indicator.text = ""
    indicator.isIndeterminate = true
    // An update that runs after stop finds no current step and only sets the indicator to
    // indeterminate.
    currentStepIndex = progressSteps.size
    progressUIUpdater?.cancel(false)
  }

  companion object {
    val LOG: Logger by lazy { Logger.getInstance(MultipleStepsProgressTracker::class.java) }
  }
}
