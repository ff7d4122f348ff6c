// Stand-in for the IntelliJ Platform: Application (EDT is Swing's event thread; pooled threads; read/write actions run directly)
package com.intellij.openapi.application

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.Disposer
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
  open val isUnitTestMode: Boolean get() = java.lang.Boolean.getBoolean("idea.is.unit.test")
  open val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()
  override var isDisposed: Boolean = false
    protected set
  open val defaultModalityState: ModalityState get() = ModalityState.nonModal()

  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)
  fun invokeLater(runnable: Runnable, state: ModalityState) = SwingUtilities.invokeLater(runnable)
  fun invokeLater(runnable: Runnable, expired: Condition<*>) = invokeLater(runnable, ModalityState.nonModal(), expired)
  fun invokeLater(runnable: Runnable, state: ModalityState, expired: Condition<*>) = SwingUtilities.invokeLater {
    @Suppress("UNCHECKED_CAST")
    if (!(expired as Condition<Any?>).value(null)) runnable.run()
  }

  fun invokeAndWait(runnable: Runnable) {
    if (isDispatchThread) runnable.run()
    else try {
      SwingUtilities.invokeAndWait(runnable)
    }
    catch (e: java.lang.reflect.InvocationTargetException) {
      throw e.cause ?: e
    }
  }

  fun invokeAndWait(runnable: Runnable, state: ModalityState) = invokeAndWait(runnable)

  fun executeOnPooledThread(action: Runnable): Future<*> = pool.submit(action)
  fun <T> executeOnPooledThread(action: Callable<T>): Future<T> = pool.submit(action)

  fun runReadAction(action: Runnable) = action.run()
  fun <T> runReadAction(computation: Computable<T>): T = computation.compute()
  fun runWriteAction(action: Runnable) = action.run()
  fun <T> runWriteAction(computation: Computable<T>): T = computation.compute()

  fun assertIsNonDispatchThread() = check(!isDispatchThread) { "Access from the event dispatch thread is not allowed" }

  override fun <T> getService(serviceClass: Class<T>): T = services.getService(serviceClass)
  override fun <T> getServiceIfCreated(serviceClass: Class<T>): T? = services.getServiceIfCreated(serviceClass)

  /** Writes the settings of the application's and the open projects' persistent components. */
  open fun saveSettings() {
    services.saveAll()
    ProjectManager.getInstanceIfCreated()?.openProjects?.forEach { it.save() }
  }

  fun saveAll() = saveSettings()

  override fun dispose() {
    if (isDisposed) return
    saveSettings()
    isDisposed = true
    pool.shutdownNow()
  }

  /** Saves the settings and disposes the application (its services and projects). */
  open fun exit() = Disposer.dispose(this)
}

class ModalityState private constructor(private val name: String) {
  override fun toString() = name

  companion object {
    @JvmField val NON_MODAL = ModalityState("NON_MODAL")
    @JvmField val ANY = ModalityState("ANY")
    @JvmStatic fun nonModal(): ModalityState = NON_MODAL
    @JvmStatic fun defaultModalityState(): ModalityState = NON_MODAL
    @JvmStatic fun current(): ModalityState = NON_MODAL
    @JvmStatic fun any(): ModalityState = ANY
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
