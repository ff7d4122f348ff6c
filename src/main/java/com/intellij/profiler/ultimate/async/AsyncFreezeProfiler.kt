/*
 * Records an async-profiler JFR snapshot while the IDE is frozen and hands it to the freeze
 * report. start begins sampling into a fixed file name inside the given directory, stop ends it on
 * a pool thread with a ten-second limit, and getAttachments returns that file only when called
 * with the same directory. Any start or stop failure sets a flag that turns off all later
 * profiling and attachments for this instance. A crash whose text names this class switches the
 * registry key off, which disabled() checks before each start and stop.
 */
package com.intellij.profiler.ultimate.async

import com.intellij.diagnostic.FreezeProfiler
import com.intellij.diagnostic.ThreadDumper
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.intellij.openapi.util.SystemInfoRt
import com.intellij.openapi.util.registry.Registry
import com.intellij.profiler.ultimate.async.extractor.AsyncProfilerExtractor
import com.intellij.util.concurrency.AppExecutorUtil
import one.profiler.AsyncProfiler
import org.jetbrains.concurrency.AsyncPromise
import java.io.StringWriter
import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

private val LOG: Logger
  get() = Logger.getInstance(AsyncFreezeProfiler::class.java)

private const val SNAPSHOT_FILE_NAME = "snapshot.jfr"

/**
 * Unfreeze reporter extension.
 * Use one.profiler.AsyncProfiler (see async-profiler library) to create async-profiler snapshot for the freeze duration.
 */
private class AsyncFreezeProfiler : FreezeProfiler {
  /**
   * Resolved once on first use; when it is null, every execute and stop call below does nothing
   * because of the safe calls.
   */
  private val profiler: AsyncProfiler? by lazy { AsyncProfilerExtractor.getAsyncProfilerInstance() }

  /**
   * Computed once: on Linux a failed cpu check falls back to itimer, while other systems use cpu
   * without checking.
   */
  private val event by lazy {
    if (SystemInfoRt.isLinux && !checkCpuEventAvailable())
      "itimer"
    else
      "cpu"
  }

  /**
   * Never reset, so after one failure this instance skips start and stop and returns no
   * attachments.
   */
  private var disabledOnError = false

  private var DEBUG = false
  init {
    // only active in EAP or internal builds, never when running from sources
    if (!DEBUG) {
      val app = ApplicationManager.getApplication()
      // Throwing this from the constructor drops the extension instead of registering it.
      if (PluginManagerCore.isRunningFromSources() || !app.isEAP && !app.isInternal)
        throw ExtensionNotApplicableException.create()
    }
  }

  // Start async profiler.
  override fun start(dir: Path) {
    if (disabled()) return
    var cmd: String? = null
    try {
      // The registry key swaps in wall-clock sampling, which also samples threads that are not
      // running on a CPU.
      val eventAdjusted = if (Registry.`is`("freeze.reporter.profiling.all.threads")) "wall" else event
      // Example with dir /tmp/r:
      // start,interval=10ms,event=cpu,jfr,chunktime=10s,file=/tmp/r/snapshot.jfr.
      cmd = "start,interval=10ms,event=${eventAdjusted},jfr,chunktime=10s,file=${dir.resolve(SNAPSHOT_FILE_NAME)}"
      profiler?.execute(cmd)
    }
    catch (e: Exception) {
      LOG.warn(""""
        |Error starting async-profiler: $cmd
        |Async-profiler path: ${AsyncProfilerExtractor.getNativeAgentPath()}
      """.trimMargin(), e)
      disabledOnError = true
    }
  }

  /**
   * Stop async profiler.
   */
  override fun stop() {
    if (disabled()) return
    var stopThreadId = -1L
    val timeoutSec = 10
    try {
      // Stop runs on a pooled thread so a hung stop cannot hold the caller past the timeout; the
      // worker records its thread id for the dump below.
      AsyncPromise<Any>().apply {
        AppExecutorUtil.getAppExecutorService().execute {
          try {
            stopThreadId = Thread.currentThread().id
            setResult(profiler?.stop())
          }
          catch (e: Throwable) {
            setError(e)
          }
        }
        // Throws TimeoutException after 10 seconds; an error set by the worker is rethrown here
        // and handled by the catches below.
        blockingGet(timeoutSec, TimeUnit.SECONDS)
      }
    }
    catch (e: TimeoutException) {
      val attachments = mutableListOf<Attachment>()
      // -1 means the worker never ran, so there is no thread to dump.
      if (stopThreadId != -1L) {
        // runCatching keeps a failing dump, for example of a thread that has already ended, from
        // hiding the timeout report.
        runCatching {
          // Int.MAX_VALUE requests the full stack depth.
          val thread = ManagementFactory.getThreadMXBean().getThreadInfo(stopThreadId, Int.MAX_VALUE)
          val dump = StringWriter().apply {
            ThreadDumper.dumpThreadInfo(thread, this)
          }.toString()
          attachments.add(Attachment("stopThreadDump.txt", dump).apply { isIncluded = true })
        }
      }
      val message = """
        Timeout while stopping freeze profiler ($timeoutSec seconds).
        Stop thread id: ${stopThreadId}
      """.trimIndent()
      // The fresh Throwable supplies a stack trace for the report, and any thread dump goes along
      // as an included attachment.
      LOG.error(message, Throwable(message), *attachments.toTypedArray())
      disabledOnError = true
    }
    catch (ee: Exception) {
      LOG.warn("Failed to stop freeze profiler", ee)
      disabledOnError = true
    }
  }

  override fun getAttachments(reportDir: Path): List<Attachment> {
    if (!disabledOnError) {
      val snapshot = reportDir.resolve(SNAPSHOT_FILE_NAME)
      // Files of 16 bytes or less are not attached.
      if (Files.exists(snapshot) && Files.size(snapshot) > 16)
        return listOf(createSnapshotAttachment(snapshot))
    }
    return listOf()
  }

  override fun checkCrash(crashContent: String) {
    // Matches the crash text against this class's fully qualified name.
    val currentName = this::class.java.canonicalName
    if (crashContent.contains(currentName)) {
      LOG.info("Disable AsyncFreezeProfiler (freeze.reporter.profiling registry) due to is caused a crash")
      Registry.get("freeze.reporter.profiling").setValue(false)
    }
  }

  private fun disabled(): Boolean {
    // Profiling also needs the registry key, which counts as false when it is unset.
    return disabledOnError || !Registry.`is`("freeze.reporter.profiling", false)
  }

  /**
   * Checks whether the 'cpu' event is available.
   */
  private fun checkCpuEventAvailable(): Boolean {
    return try {
      // Output containing OK keeps cpu; a null profiler yields true, so the event stays cpu.
      profiler?.execute("check,event=cpu")?.contains("OK") ?: true
    }
    catch (e: Exception) {
      LOG.warn(e)
      // A check that throws counts as unavailable, which selects itimer on Linux.
      false
    }
  }

  private fun createSnapshotAttachment(file: Path): Attachment =
      Attachment(SNAPSHOT_FILE_NAME, file, "CPU Profiler snapshot").apply { isIncluded = true }

}
