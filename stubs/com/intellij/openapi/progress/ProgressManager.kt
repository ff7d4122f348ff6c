// Stand-in for the IntelliJ Platform: ProgressManager, running Tasks on pooled threads with a thread-bound ProgressIndicator
package com.intellij.openapi.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.openapi.util.Computable
import javax.swing.SwingUtilities

open class ProgressManager {
  private val current = ThreadLocal<ProgressIndicator?>()

  open val progressIndicator: ProgressIndicator? get() = current.get()


  /** Runs [process] on this thread with [indicator] as the thread's current indicator. */
  open fun runProcess(process: Runnable, indicator: ProgressIndicator?) {
    runProcess(Computable { process.run() }, indicator)
  }

  open fun <T> runProcess(process: Computable<T>, indicator: ProgressIndicator?): T {
    val old = current.get()
    current.set(indicator)
    try {
      if (indicator != null && !indicator.isRunning) indicator.start()
      return process.compute()
    }
    finally {
      current.set(old)
    }
  }

  /** Runs a background [task] on a pooled thread, its callbacks then come on the EDT. */
  open fun run(task: Task) {
    // Every task goes to a pooled thread here, whereas IntelliJ runs modal tasks with a blocking
    // progress dialog.
    val indicator = (task as? Task.Backgroundable)?.indicatorFactory?.invoke() ?: ProgressIndicatorBase()
    runProcessWithProgressAsynchronously(task, indicator)
  }

  open fun runProcessWithProgressAsynchronously(task: Task, indicator: ProgressIndicator) {
    indicator.text = task.title
    ApplicationManager.getApplication().executeOnPooledThread {
      var error: Throwable? = null
      try {
        runProcess({ task.run(indicator) }, indicator)
      }
      catch (e: Throwable) {
        error = e
      }
      finally {
        indicator.stop()
      }
      SwingUtilities.invokeLater { finish(task, indicator, error) }
    }
  }

  private fun finish(task: Task, indicator: ProgressIndicator, error: Throwable?) {
    when {
      error is ProcessCanceledException || (error == null && indicator.isCanceled) -> task.onCancel()
      error != null -> task.onThrowable(error)
      else -> task.onSuccess()
    }
  }

  companion object {
    private val instance = ProgressManager()

    @JvmStatic fun getInstance(): ProgressManager = instance

    @JvmStatic fun checkCanceled() { instance.progressIndicator?.checkCanceled() }

  }
}

private val LOG = Logger.getInstance(ProgressManager::class.java)

abstract class Task(
  @JvmField val project: com.intellij.openapi.project.Project?,
  @JvmField var title: String,
  canBeCancelled: Boolean,
) {
  abstract fun run(indicator: ProgressIndicator)
  open fun onSuccess() {}
  open fun onCancel() {}
  open fun onThrowable(error: Throwable) { LOG.error(error) }

  open fun queue() = ProgressManager.getInstance().run(this)

  abstract class Backgroundable @JvmOverloads constructor(
    project: com.intellij.openapi.project.Project?,
    title: String,
    canBeCancelled: Boolean = true,
    backgroundOption: PerformInBackgroundOption? = null,
  ) : Task(project, title, canBeCancelled) {
    /** Makes the indicator the task runs with (a [ProgressIndicatorBase] by default); UI may show it. */
    var indicatorFactory: (() -> ProgressIndicator)? = null
  }
}

interface PerformInBackgroundOption {
  companion object {
    @JvmField val DEAF: PerformInBackgroundOption = object : PerformInBackgroundOption {}
    /**
     * Both constants are one object here, whereas IntelliJ defines them as separate options.
     */
    @JvmField val ALWAYS_BACKGROUND: PerformInBackgroundOption = DEAF
  }
}
