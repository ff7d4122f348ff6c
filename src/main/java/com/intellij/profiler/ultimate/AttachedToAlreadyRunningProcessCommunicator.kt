/*
 * Represents a profiling target that was already running when attached. Its handler is a no-op
 * handler started on creation, and a task on the application scheduler checks every 300 ms whether
 * the pid is still alive. dispose cancels that task, so it must be called to stop polling.
 */
package com.intellij.profiler.ultimate

import com.intellij.execution.process.NopProcessHandler
import com.intellij.execution.process.ProcessHandler
import com.intellij.profiler.api.AttachableTargetProcess
import com.intellij.profiler.isProcessAlive
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.TimeUnit

internal class AttachedToAlreadyRunningProcessCommunicator(override val targetProcess: AttachableTargetProcess) :
  ProfilerProcessCommunicator<AttachableTargetProcess> {

  override val targetProcessId: Int get() = targetProcess.pid

  override val targetProcessHandler: ProcessHandler = NopProcessHandler().apply { startNotify() }

  private val isAliveChecker = {
    if (!isProcessAlive(targetProcessId)) {
      targetProcessHandler.destroyProcess()
      // Throwing from a fixed-delay task suppresses all its later runs, so polling stops once the
      // target is gone.
      throw TargetProcessTerminatedException()
    }
  }

  private val targetTerminationWaiter = AppExecutorUtil.getAppScheduledExecutorService()
    .scheduleWithFixedDelay({ isAliveChecker() }, 300, 300, TimeUnit.MILLISECONDS)

  override fun dispose() {
    targetTerminationWaiter.cancel(true)
  }
}
