// Stand-in for the IntelliJ Platform: Application (EDT is Swing's event thread; pooled threads; read/write actions run directly)
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.SwingUtilities

open class Application : UserDataHolderBase(), ComponentManager {
  private val services = ServiceContainer(this, null)
  private val threadCount = AtomicInteger()

  /** The pool behind executeOnPooledThread and AppExecutorUtil: daemon threads, created on demand. */
  val pool: ExecutorService = ThreadPoolExecutor(0, Int.MAX_VALUE, 60, TimeUnit.SECONDS, SynchronousQueue()) { r ->
    Thread(r, "ApplicationImpl pooled thread ${threadCount.incrementAndGet()}").apply { isDaemon = true }
  }

  /** `-Didea.is.internal=true` */
  open val isInternal: Boolean get() = java.lang.Boolean.getBoolean("idea.is.internal")
  /** `-Didea.is.eap=true` */
  open val isEAP: Boolean get() = java.lang.Boolean.getBoolean("idea.is.eap")
  /**
   * This stub is in test mode only when the system property is set, whereas the platform reports
   * test mode whenever a test framework application is running.
   */
  open val isUnitTestMode: Boolean get() = java.lang.Boolean.getBoolean("idea.is.unit.test")
  open val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()
  override var isDisposed: Boolean = false
    protected set

  /**
   * This stub posts straight to the Swing queue with no modality state, unlike the platform, which
   * holds such runnables back while a modal dialog opened later is showing.
   */
  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  fun executeOnPooledThread(action: Runnable): Future<*> = pool.submit(action)
  fun <T> executeOnPooledThread(action: Callable<T>): Future<T> = pool.submit(action)

  fun runReadAction(action: Runnable) = action.run()
  fun <T> runReadAction(computation: Computable<T>): T = computation.compute()

  fun assertIsNonDispatchThread() = check(!isDispatchThread) { "Access from the event dispatch thread is not allowed" }

  override fun <T> getService(serviceClass: Class<T>): T = services.getService(serviceClass)

  /** Writes the settings of the application's and the open projects' persistent components. */
  open fun saveSettings() {
    services.saveAll()
    ProjectManager.getInstanceIfCreated()?.openProjects?.forEach { it.save() }
  }

  override fun dispose() {
    if (isDisposed) return
    saveSettings()
    isDisposed = true
    pool.shutdownNow()
  }
}

object ApplicationManager {
  @Volatile private var application: Application? = null

  /** The stand-in application, made on first use (saved at JVM exit). */
  @JvmStatic
  fun getApplication(): Application = application ?: synchronized(this) {
    application ?: Application().also { app ->
      application = app
      Runtime.getRuntime().addShutdownHook(Thread({ if (!app.isDisposed) app.saveSettings() }, "save settings"))
    }
  }
}
