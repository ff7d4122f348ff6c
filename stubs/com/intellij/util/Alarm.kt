// Stand-in for the IntelliJ Platform: Alarm and SingleAlarm (delayed requests on a pooled thread or the EDT, cancelled on dispose)
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

open class Alarm @JvmOverloads constructor(private val threadToUse: ThreadToUse = ThreadToUse.SWING_THREAD, parentDisposable: Disposable? = null) : Disposable {
  enum class ThreadToUse { SWING_THREAD, POOLED_THREAD }

  private inner class Request(val task: Runnable) : Runnable {
    var future: ScheduledFuture<*>? = null
    override fun run() {
      val body = Runnable {
        try {
          if (!isDisposed) task.run()
        }
        catch (e: Throwable) {
          Logger.getInstance(Alarm::class.java).error(e)
        }
        finally {
          synchronized(requests) { requests.remove(this) }
        }
      }
      if (threadToUse == ThreadToUse.SWING_THREAD) SwingUtilities.invokeLater(body)
      else ApplicationManager.getApplication().executeOnPooledThread(body)
    }
  }

  /** Pending requests and the running one. */
  private val requests = ArrayList<Request>()

  var isDisposed: Boolean = false
    private set

  init {
    if (parentDisposable != null) Disposer.register(parentDisposable, this)
  }

  val activeRequestCount: Int get() = synchronized(requests) { requests.size }

  fun addRequest(request: Runnable, delayMillis: Int) = addRequest(request, delayMillis.toLong())

  fun addRequest(request: Runnable, delayMillis: Long) {
    if (isDisposed) return
    val r = Request(request)
    synchronized(requests) {
      requests.add(r)
      r.future = AppExecutorUtil.getAppScheduledExecutorService().schedule(r, delayMillis, TimeUnit.MILLISECONDS)
    }
  }

  fun cancelAllRequests(): Int = synchronized(requests) {
    val pending = requests.filter { it.future?.cancel(false) == true }
    requests.removeAll(pending.toSet())
    pending.size
  }

  override fun dispose() {
    isDisposed = true
    cancelAllRequests()
  }
}

/** An [Alarm] made for one task (the project only adds its requests itself). */
open class SingleAlarm @JvmOverloads constructor(
  @Suppress("UNUSED_PARAMETER") task: Runnable,
  @Suppress("UNUSED_PARAMETER") delay: Int,
  parentDisposable: Disposable?,
  threadToUse: ThreadToUse = ThreadToUse.SWING_THREAD,
) : Alarm(threadToUse, parentDisposable)
