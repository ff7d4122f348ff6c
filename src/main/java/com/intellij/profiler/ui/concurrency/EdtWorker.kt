/*
 * Lets background work deliver its result on the EDT only while the worker is alive and the work
 * has not been cancelled. Each call registers its own indicator, which dispose cancels.
 */
package com.intellij.profiler.ui.concurrency

import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import javax.swing.SwingUtilities

/** Runs computations on [executor] and hands their results (or errors) over on the EDT; disposing cancels what is pending. */
class EdtWorker(private val executor: Executor) : Disposable {
  private val running = ConcurrentHashMap.newKeySet<ProgressIndicator>()
  @Volatile
  private var disposed = false

  fun <T> updateAsync(task: (ProgressIndicator) -> T): Promise<T> {
    val promise = AsyncPromise<T>()
    val indicator = EmptyProgressIndicator()
    running += indicator
    executor.execute {
      val result = runCatching {
        indicator.checkCanceled()
        task(indicator)
      }
      running -= indicator
      SwingUtilities.invokeLater {
        // Results of cancelled tasks, or of tasks finishing after dispose, are dropped, so their
        // promise is never settled.
        if (!disposed && !indicator.isCanceled) result.fold({ promise.setResult(it) }, { promise.setError(it) })
      }
    }
    return promise
  }

  override fun dispose() {
    disposed = true
    running.forEach { it.cancel() }
  }
}
