// Stand-in for the IntelliJ Platform: AppExecutorUtil, EdtExecutorService, ThreadingAssertions (on the application's pool and the Swing EDT)
package com.intellij.util.concurrency

import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.SwingUtilities

object AppExecutorUtil {
  private val counter = AtomicInteger()
  private val scheduled: ScheduledExecutorService by lazy {
    Executors.newScheduledThreadPool(1) { r -> Thread(r, "AppScheduledExecutorService").apply { isDaemon = true } }
  }

  /** Runs delayed and periodic tasks; the tasks themselves go to the application's pool, as in the IDE. */
  @JvmStatic fun getAppScheduledExecutorService(): ScheduledExecutorService = scheduled

  @JvmStatic fun getAppExecutorService(): ExecutorService = ApplicationManager.getApplication().pool

  /** At most [maxThreads] tasks at once, the rest wait in order. */
  @JvmStatic
  fun createBoundedApplicationPoolExecutor(name: String, maxThreads: Int): ExecutorService =
    ThreadPoolExecutor(maxThreads, maxThreads, 1, TimeUnit.SECONDS, LinkedBlockingQueue()) { r ->
      Thread(r, "$name ${counter.incrementAndGet()}").apply { isDaemon = true }
    }.apply { allowCoreThreadTimeOut(true) }
}

object EdtExecutorService {
  /** Schedules on a timer thread and runs each task on the EDT. */
  private val scheduled: ScheduledExecutorService by lazy {
    object : java.util.concurrent.ScheduledThreadPoolExecutor(1, { r -> Thread(r, "EdtScheduledExecutorService").apply { isDaemon = true } }) {
      override fun <V> decorateTask(runnable: Runnable, task: java.util.concurrent.RunnableScheduledFuture<V>) =
        object : java.util.concurrent.RunnableScheduledFuture<V> by task {
          override fun run() = SwingUtilities.invokeAndWait { task.run() }
        }
    }
  }

  @JvmStatic fun getScheduledExecutorInstance(): ScheduledExecutorService = scheduled
}

object ThreadingAssertions {
  @JvmStatic fun assertEventDispatchThread() = check(SwingUtilities.isEventDispatchThread()) { "Access is allowed from the event dispatch thread only" }
}
