// Stand-in for the IntelliJ Platform: process handlers of real OS processes (BaseOSProcessHandler, OSProcessHandler,
// KillableProcessHandler, CapturingProcessHandler) and ProcessOutput
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.SystemInfo
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.nio.charset.Charset
import kotlin.concurrent.thread

abstract class BaseProcessHandler<T : Process>(val process: T, val commandLine: String?, val charset: Charset?) : ProcessHandler() {
  override fun getProcessInput(): OutputStream? = process.outputStream
  override fun toString() = commandLine ?: super.toString()
}

/** Reads the process's stdout/stderr (line by line, to the listeners) once started, and reports its exit code. */
open class BaseOSProcessHandler(process: Process, commandLine: String?, charset: Charset?) :
  BaseProcessHandler<Process>(process, commandLine, charset) {
  override fun startNotify() {
    val wasStarted = isStartNotified
    super.startNotify()
    if (wasStarted) return
    val readers = listOf(readStream(process.inputStream, ProcessOutputTypes.STDOUT), readStream(process.errorStream, ProcessOutputTypes.STDERR))
    thread(isDaemon = true, name = "process waiter: ${process.pid()}") {
      val code = process.waitFor()
      readers.forEach { it.join() }
      notifyProcessTerminated(code)
    }
  }

  private fun readStream(stream: InputStream, type: Key<*>) = thread(isDaemon = true, name = "process reader: ${process.pid()} $type") {
    val reader = InputStreamReader(stream, charset ?: Charset.defaultCharset())
    val buf = CharArray(8192)
    val line = StringBuilder()
    fun flush() {
      if (line.isNotEmpty()) notifyTextAvailable(line.toString(), type)
      line.setLength(0)
    }
    while (true) {
      val n = try { reader.read(buf) } catch (e: IOException) { -1 }
      if (n < 0) break
      var start = 0
      for (i in 0 until n) {
        if (buf[i] == '\n') { line.appendRange(buf, start, i + 1); flush(); start = i + 1 }
      }
      line.appendRange(buf, start, n)
      if (!(try { reader.ready() } catch (e: IOException) { false })) flush()
    }
    flush()
  }

  /** Destroys the process and its children. */
  override fun destroyProcessImpl() {
    process.descendants().forEach { it.destroy() }
    process.destroy()
  }
}

open class OSProcessHandler : BaseOSProcessHandler {
  constructor(commandLine: GeneralCommandLine) : super(commandLine.createProcess(), commandLine.commandLineString, commandLine.charset)
  constructor(process: Process, commandLine: String?, charset: Charset? = null) : super(process, commandLine, charset)
}

/** Stops the process softly first (SIGINT on Unix, like Ctrl+C, exit code 130), forcibly on a second request. */
open class KillableProcessHandler(commandLine: GeneralCommandLine) : OSProcessHandler(commandLine) {
  private var softKillTried = false

  override fun destroyProcessImpl() {
    if (!softKillTried && !SystemInfo.isWindows) {
      softKillTried = true
      try {
        if (ProcessBuilder("kill", "-INT", process.pid().toString()).start().waitFor() == 0) return
      }
      catch (ignored: IOException) {
      }
    }
    process.descendants().forEach { it.destroyForcibly() }
    process.destroyForcibly()
  }
}

/** Writes "Process finished with exit code N" to the process's output when it ends. */
object ProcessTerminatedListener {
  @JvmStatic
  fun attach(handler: ProcessHandler) = handler.addProcessListener(object : ProcessAdapter() {
    override fun processTerminated(event: ProcessEvent) {
      handler.notifyTextAvailable("\nProcess finished with exit code ${event.exitCode}\n", ProcessOutputTypes.SYSTEM)
    }
  })
}

class ProcessOutput(var exitCode: Int = -1) {
  private val out = StringBuffer()
  private val err = StringBuffer()
  var isTimeout: Boolean = false
    private set
  var isCancelled: Boolean = false
    private set

  val stdout: String get() = out.toString()
  val stderr: String get() = err.toString()

  fun appendStdout(text: String?) { out.append(text) }
  fun appendStderr(text: String?) { err.append(text) }
  fun setTimeout() { isTimeout = true }
  fun setCancelled() { isCancelled = true }

  override fun toString() = "ProcessOutput(exitCode=$exitCode, timeout=$isTimeout, cancelled=$isCancelled, stdout=$stdout, stderr=$stderr)"
}

/** Runs a process to its end and collects its output. */
open class CapturingProcessHandler(commandLine: GeneralCommandLine) : OSProcessHandler(commandLine) {
  private val output = ProcessOutput()

  init {
    addProcessListener(object : ProcessAdapter() {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        when (outputType) {
          ProcessOutputTypes.STDOUT -> output.appendStdout(event.text)
          ProcessOutputTypes.STDERR -> output.appendStderr(event.text)
        }
      }
    })
  }

  fun runProcess(timeoutInMilliseconds: Int, destroyOnTimeout: Boolean = true): ProcessOutput {
    startNotify()
    if (timeoutInMilliseconds <= 0) waitFor()
    else if (!waitFor(timeoutInMilliseconds.toLong())) {
      output.setTimeout()
      if (destroyOnTimeout) { destroyProcess(); waitFor(1000) }
    }
    return finish()
  }

  /** Like [runProcess]; canceling [indicator] destroys the process and marks the output cancelled. */
  fun runProcessWithProgressIndicator(indicator: ProgressIndicator, timeoutInMilliseconds: Int = -1, destroyOnTimeout: Boolean = true): ProcessOutput {
    startNotify()
    val deadline = if (timeoutInMilliseconds > 0) System.currentTimeMillis() + timeoutInMilliseconds else Long.MAX_VALUE
    while (!waitFor(50)) {
      if (indicator.isCanceled) {
        output.setCancelled(); destroyProcess(); waitFor(1000); break
      }
      if (System.currentTimeMillis() > deadline) {
        output.setTimeout()
        if (destroyOnTimeout) { destroyProcess(); waitFor(1000) }
        break
      }
    }
    return finish()
  }

  private fun finish(): ProcessOutput = output.apply { this@CapturingProcessHandler.exitCode?.let { exitCode = it } }
}
