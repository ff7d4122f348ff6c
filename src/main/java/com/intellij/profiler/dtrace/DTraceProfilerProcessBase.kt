package com.intellij.profiler.dtrace

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.PerformInBackgroundOption
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.profiler.DummyCallTreeBuilder
import com.intellij.profiler.api.AttachFailedException
import com.intellij.profiler.api.AttachableTargetProcess
import com.intellij.profiler.api.Attached
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.CollapsedProfilerDumpWriter
import com.intellij.profiler.api.DataReady
import com.intellij.profiler.api.NewCallTreeOnlyProfilerData
import com.intellij.profiler.api.ParsingData
import com.intellij.profiler.api.ProfilerError
import com.intellij.profiler.api.ProfilerProcess
import com.intellij.profiler.api.ReadingData
import com.intellij.profiler.commonProfilerMessage
import com.intellij.profiler.sudo.SudoProcessHandler
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import java.io.File
import java.io.Writer

/**
 * A profiler that runs a DTrace script on the target (through [dtraceProcessHandler], as root) and collects its output;
 * when DTrace stops (the profiler is stopped or the target ends) the output is parsed into a call tree.
 */
abstract class DTraceProfilerProcessBase(
  project: Project,
  targetProcess: AttachableTargetProcess,
  override val attachedTimestamp: Long,
  protected val dtraceProcessHandler: SudoProcessHandler
) : ProfilerProcess<AttachableTargetProcess>(project, targetProcess) {
  private val output: File = File.createTempFile("dtrace-${targetProcess.pid}-", ".txt").apply { deleteOnExit() }
  private val writer: Writer = output.bufferedWriter()

  init {
    dtraceProcessHandler.addProcessListener(object : ProcessAdapter() {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        if (outputType == ProcessOutputTypes.STDOUT) synchronized(writer) { writer.write(event.text ?: "") }
        else LOG.info("dtrace: ${event.text}")
      }

      override fun processTerminated(event: ProcessEvent) {
        synchronized(writer) { writer.close() }
        if (state != Attached && state != ReadingData) return
        onDTraceStopped()
        ApplicationManager.getApplication().executeOnPooledThread { readOutput() }
      }
    })
  }

  abstract fun createDumpParser(): FullDumpParser<BaseCallStackElement>

  abstract fun createProfilerData(builder: DummyCallTreeBuilder<BaseCallStackElement>): NewCallTreeOnlyProfilerData

  abstract fun createDumpWriter(data: NewCallTreeOnlyProfilerData): CollapsedProfilerDumpWriter

  /** Called when DTrace has stopped, before its output is parsed. */
  open fun onDTraceStopped() = Unit

  /** Changes the parsed tree before it is shown. */
  open fun postProcessData(builder: DummyCallTreeBuilder<BaseCallStackElement>): DummyCallTreeBuilder<BaseCallStackElement> = builder

  /** Stops DTrace (it prints its aggregation when it ends). */
  override fun doStop(): Boolean {
    changeStateAndNotifyAsync(ReadingData)
    dtraceProcessHandler.destroyProcess()
    return true
  }

  override fun dispose() {
    if (!dtraceProcessHandler.isProcessTerminated) dtraceProcessHandler.destroyProcess()
    super.dispose()
  }

  private fun readOutput() = runUnderDumpReadIndicator { indicator ->
    changeStateAndNotifyAsync(ParsingData)
    val builder = postProcessData(createDumpParser().also { it.readLargeFile(output, indicator) }.builder)
    if (builder.isEmpty()) {
      changeStateAndNotifyAsync(ProfilerError(commonProfilerMessage("dtrace.no.data", targetProcess.fullName)))
    }
    else {
      val data = createProfilerData(builder)
      changeStateAndNotifyAsync(DataReady(data, createDumpWriter(data)))
    }
  }

  companion object {
    /**
     * Starts [script] with `dtrace -p PID` as root in the background and, once it runs, makes the profiler process
     * with [create]; the promise fails if DTrace cannot start.
     */
    fun <T : DTraceProfilerProcessBase> attachBase(
      targetProcess: AttachableTargetProcess,
      option: PerformInBackgroundOption,
      script: String,
      timeoutInMilliseconds: Int,
      project: Project,
      create: (SudoProcessHandler, ProgressIndicator) -> T
    ): Promise<T> {
      val result = AsyncPromise<T>()
      object : Task.Backgroundable(project, commonProfilerMessage("attach.task.title"), true, option) {
        override fun run(indicator: ProgressIndicator) {
          indicator.text = commonProfilerMessage("attach.task.text", targetProcess.fullName)
          try {
            val handler = SudoProcessHandler(GeneralCommandLine("dtrace", "-q", "-p", targetProcess.pid.toString(), "-n", script))
            handler.startNotify()
            // DTrace that cannot attach (no rights, no process) ends at once
            if (handler.waitFor(minOf(timeoutInMilliseconds.toLong(), 1000L))) {
              throw AttachFailedException(commonProfilerMessage("dtrace.cant.start", targetProcess.fullName))
            }
            result.setResult(create(handler, indicator))
          }
          catch (e: Throwable) {
            result.setError(e)
          }
        }
      }.queue()
      return result
    }
  }
}
