// Stand-in for the IntelliJ Platform: ProcessHandler, its events and listeners
package com.intellij.execution.process

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import java.io.OutputStream
import java.util.EventListener
import java.util.EventObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * ProcessHandler.destroyProcessImpl
 */
open class ProcessEvent(source: ProcessHandler, val text: String?, val exitCode: Int) : EventObject(source) {
  constructor(source: ProcessHandler) : this(source, null, 0)
  constructor(source: ProcessHandler, text: String?) : this(source, text, 0)
  constructor(source: ProcessHandler, exitCode: Int) : this(source, null, exitCode)

  val processHandler: ProcessHandler get() = source as ProcessHandler
}

interface ProcessListener : EventListener {
  fun startNotified(event: ProcessEvent) {}
  fun processTerminated(event: ProcessEvent) {}
  fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {}
  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
}

abstract class ProcessAdapter : ProcessListener

object ProcessOutputTypes {
  @JvmField val SYSTEM = Key<Any>("system")
  @JvmField val STDOUT = Key<Any>("stdout")
  @JvmField val STDERR = Key<Any>("stderr")
}

/**
 * A running (or finished) process: listeners get startNotified, onTextAvailable, processWillTerminate and
 * processTerminated, as in IntelliJ. Termination is reported only after [startNotify].
 */
abstract class ProcessHandler : UserDataHolderBase() {
  private enum class State { INITIAL, RUNNING, TERMINATING, TERMINATED }

  private val listeners = CopyOnWriteArrayList<ProcessListener>()
  private val state = AtomicReference(State.INITIAL)
  private val terminated = CountDownLatch(1)
  private val afterStart = ArrayList<Runnable>()

  @Volatile var exitCode: Int? = null
    private set

  val isStartNotified: Boolean get() = state.get() != State.INITIAL
  val isProcessTerminating: Boolean get() = state.get() == State.TERMINATING
  val isProcessTerminated: Boolean get() = state.get() == State.TERMINATED

  abstract fun getProcessInput(): OutputStream?
  protected abstract fun destroyProcessImpl()

  open fun startNotify() {
    if (!state.compareAndSet(State.INITIAL, State.RUNNING)) return
    val event = ProcessEvent(this)
    listeners.forEach { it.startNotified(event) }
    synchronized(afterStart) { afterStart.toList().also { afterStart.clear() } }.forEach(Runnable::run)
  }

  fun destroyProcess() {
    afterStartNotified {
      // Unlike the IntelliJ ProcessHandler, which calls destroyProcessImpl only when this state
      // change from RUNNING to TERMINATING succeeds, this stub calls it in every case, including
      // after the process has already terminated.
      if (state.compareAndSet(State.RUNNING, State.TERMINATING)) fireWillTerminate(true)
      destroyProcessImpl()
    }
  }

  protected fun notifyProcessTerminated(code: Int) = afterStartNotified {
    // Unlike IntelliJ, which passes willBeDestroyed = false when the process ends on its own
    // through notifyProcessTerminated, this stub always passes true.
    if (state.compareAndSet(State.RUNNING, State.TERMINATING)) fireWillTerminate(true)
    if (state.compareAndSet(State.TERMINATING, State.TERMINATED)) {
      exitCode = code
      try {
        val event = ProcessEvent(this, code)
        listeners.forEach { it.processTerminated(event) }
      }
      finally {
        terminated.countDown()
      }
    }
  }

  private fun fireWillTerminate(willBeDestroyed: Boolean) {
    val event = ProcessEvent(this)
    listeners.forEach { it.processWillTerminate(event, willBeDestroyed) }
  }

  private fun afterStartNotified(action: Runnable) {
    synchronized(afterStart) {
      if (state.get() == State.INITIAL) { afterStart.add(action); return }
    }
    action.run()
  }

  open fun notifyTextAvailable(text: String, outputType: Key<*>) {
    val event = ProcessEvent(this, text)
    listeners.forEach { it.onTextAvailable(event, outputType) }
  }

  fun addProcessListener(listener: ProcessListener) { listeners.add(listener) }

  fun addProcessListener(listener: ProcessListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  fun removeProcessListener(listener: ProcessListener) { listeners.remove(listener) }

  /** Waits until the process is terminated and its listeners are told. */
  fun waitFor(): Boolean { terminated.await(); return true }

  fun waitFor(timeoutInMilliseconds: Long): Boolean = terminated.await(timeoutInMilliseconds, TimeUnit.MILLISECONDS)
}

/** A process handler without a process: destroying it just reports termination. */
open class NopProcessHandler : ProcessHandler() {
  override fun destroyProcessImpl() = notifyProcessTerminated(0)
  override fun getProcessInput(): OutputStream? = null
}
