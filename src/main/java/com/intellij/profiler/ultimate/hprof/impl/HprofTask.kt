package com.intellij.profiler.ultimate.hprof.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.ProgressIndicator
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** A step of the dump's analysis that runs once under the dump's lock; a failed run is [abort]ed and may run again. */
abstract class HprofTask(private val lock: ReentrantLock) : Disposable {
  @Volatile
  private var calculated = false

  fun isCalculated(): Boolean = calculated

  fun doCalculate(indicator: ProgressIndicator?) = runUnderLock {
    if (!calculated) {
      try {
        calculate(indicator)
        calculated = true
      }
      catch (e: Exception) {
        abort(e)
        throw e
      }
    }
  }

  fun <T> runUnderLock(block: () -> T): T = lock.withLock(block)

  protected abstract fun calculate(indicator: ProgressIndicator?)

  protected abstract fun abort(exception: Exception)

  override fun dispose() {}
}
