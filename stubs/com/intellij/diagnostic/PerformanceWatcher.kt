// Stand-in for the IntelliJ Platform: PerformanceWatcher, which notices UI freezes. While the event dispatch thread does not
// answer for [freezeThresholdMs], the registered FreezeProfilers run; each freeze's report folder (in the log folder) gets
// a thread dump taken at the freeze's start and the profilers' attachments
package com.intellij.diagnostic

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.concurrency.AppExecutorUtil
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

object PerformanceWatcher {
  private val LOG = Logger.getInstance(PerformanceWatcher::class.java)
  @Volatile var freezeThresholdMs: Long = java.lang.Long.getLong("performance.watcher.unresponsive.interval.ms", 5000)
  /** The report folders of the freezes so far. */
  val reports = CopyOnWriteArrayList<Path>()
  private var watcher: ScheduledFuture<*>? = null
  @Volatile private var lastAnswer = System.currentTimeMillis()
  @Volatile private var asked = false
  private var freezeDir: Path? = null

  @JvmStatic fun getInstance() = this

  @Synchronized
  fun start() {
    if (watcher != null) return
    lastAnswer = System.currentTimeMillis()
    watcher = AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(::check, 100, 100, TimeUnit.MILLISECONDS)
  }

  @Synchronized
  fun stop() {
    watcher?.cancel(false)
    watcher = null
  }

  private fun check() {
    if (!asked) {
      asked = true
      SwingUtilities.invokeLater { lastAnswer = System.currentTimeMillis(); asked = false }
    }
    val frozen = System.currentTimeMillis() - lastAnswer > freezeThresholdMs
    val dir = freezeDir
    try {
      if (frozen && dir == null) {
        val report = Paths.get(PathManager.getLogPath(), "threadDumps-freeze-" + System.currentTimeMillis())
        Files.createDirectories(report)
        freezeDir = report
        Files.writeString(report.resolve("threadDump.txt"), ThreadDumper.dumpThreadsToString())
        FreezeProfiler.EP_NAME.extensionList.forEach { it.start(report) }
      }
      else if (!frozen && dir != null) {
        freezeDir = null
        for (profiler in FreezeProfiler.EP_NAME.extensionList) {
          profiler.stop()
          for (attachment in profiler.getAttachments(dir)) {
            val target = dir.resolve(attachment.path)
            if (attachment.file == null) Files.writeString(target, attachment.displayText)
            else if (attachment.file != target) Files.copy(attachment.file, target)
          }
        }
        reports.add(dir)
        LOG.info("UI was frozen; report: $dir")
      }
    }
    catch (e: Exception) {
      LOG.warn("Cannot report a freeze", e)
    }
  }
}
