package com.intellij.profiler.api

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.profiler.api.configurations.ProfilerConfigurationState
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A profiler working on [targetProcess]: its [state] goes from [Attached] through [ReadingData] to [DataReady]
 * (or [ProfilerError]); listeners hear every change on the EDT.
 */
abstract class ProfilerProcess<TargetProcess : ProfilerTargetProcess>(val project: Project, val targetProcess: TargetProcess) : Disposable {
  open val LOG: Logger get() = Logger.getInstance(ProfilerProcess::class.java)

  abstract val profilerConfiguration: ProfilerConfigurationState

  /** When profiling started. */
  abstract val attachedTimestamp: Long

  open val helpId: String? get() = null

  @Volatile
  var state: ProfilerState = Attached
    private set

  /**
   * A copy-on-write list lets a listener add or remove listeners while the list is being walked,
   * without a ConcurrentModificationException.
   */
  private val listeners = CopyOnWriteArrayList<(ProfilerState, ProfilerState) -> Unit>()

  /** Cancelled when the process is disposed; reading the dump runs under it. */
  val dumpReadIndicator: ProgressIndicator = EmptyProgressIndicator()

  fun addStateChangedListener(listener: (oldState: ProfilerState, newState: ProfilerState) -> Unit) {
    listeners.add(listener)
  }

  fun removeStateChangedListener(listener: (ProfilerState, ProfilerState) -> Unit) {
    listeners.remove(listener)
  }

  /** Sets [newState] now and tells the listeners on the EDT. */
  fun changeStateAndNotifyAsync(newState: ProfilerState) {
    // The old state is captured before the write, so listeners get the pair as it was at this
    // call, even if the state changes again before the EDT runs them.
    val oldState = state
    state = newState
    LOG.info("profiler state of ${targetProcess.fullName}: ${oldState.javaClass.simpleName} -> ${newState.javaClass.simpleName}")
    // Listeners run later on the EDT, so by then [state] may already differ from the newState they
    // are given.
    ApplicationManager.getApplication().invokeLater {
      for (listener in listeners) listener(oldState, newState)
    }
  }

  open fun canBeStopped(): Boolean = true

  /** Stops profiling; the result comes as a state change. Returns false if it cannot be stopped. */
  protected abstract fun doStop(): Boolean

  /**
   * Only an [Attached] profiler can be stopped, and doStop runs only when canBeStopped returns
   * true.
   */
  fun stop(): Boolean = state == Attached && canBeStopped() && doStop()

  /** Called when the target process is asked to terminate. */
  open fun onTerminateCalled() = Unit

  /** Runs [block] with [dumpReadIndicator]; a failure becomes a [ProfilerError] state, a cancel [Inactive]. */
  fun runUnderDumpReadIndicator(block: (ProgressIndicator) -> Unit) {
    try {
      block(dumpReadIndicator)
    }
    catch (e: ProcessCanceledException) {
      // Once disposed, a cancel leaves [Disposed] as the state instead of moving to [Inactive].
      if (state != Disposed) changeStateAndNotifyAsync(Inactive)
    }
    catch (e: Throwable) {
      LOG.warn("cannot read the profiler dump", e)
      changeStateAndNotifyAsync(ProfilerError(e.message ?: e.javaClass.simpleName))
    }
  }

  override fun dispose() {
    // Cancelling makes progress checks inside a running dump read throw ProcessCanceledException.
    dumpReadIndicator.cancel()
    changeStateAndNotifyAsync(Disposed)
  }
}

private val runningProfilerProcesses = CopyOnWriteArrayList<ProfilerProcess<*>>()

/** Remembers a profiler attached to a running process until the profiler is disposed. */
fun registerRunningProfilerProcess(process: ProfilerProcess<*>) {
  // addIfAbsent makes sure the removal hook is registered once per process, even if it is
  // registered twice.
  if (runningProfilerProcesses.addIfAbsent(process)) {
    Disposer.register(process, Disposable { runningProfilerProcesses.remove(process) })
  }
}

/** The registered profilers of running processes. */
fun getRunningProfilerProcesses(): List<ProfilerProcess<*>> = runningProfilerProcesses.toList()
