/*
 * Estimates the CPU load of each process by taking two samples of its total CPU time and dividing
 * the change by the wall time between them. Each call to run takes a sample, using `ps` on macOS
 * and ProcessHandle elsewhere, and compares it with the sample stored by the previous call. It
 * then replaces the stored sample. The first call therefore returns null, and loads only come from
 * repeated calls on the same instance. Each load is divided by the processor count, so a process
 * that keeps every core busy reads about 1.0.
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.util.ExecUtil
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.containers.orNull
import java.util.function.IntPredicate

internal class CpuLoadHelper {
  /**
   * Timestamp -1 marks that no sample exists yet; run checks timestamp >= 0 before computing any
   * load.
   */
  private var prev: Output = Output(emptyList(), -1)
  private val availableProcessors = Runtime.getRuntime().availableProcessors()

  fun run(processIds: Set<Int>, timeoutInMilliseconds: Int): Map<Int, Double>? {
    val command = if (SystemInfo.isMac) {
      MacBatchCommand
    }
    else {
      //windows and linux
      JavaBatchCommand
    }
    val nextRun = Output(command.run(timeoutInMilliseconds) { processIds.contains(it) }, System.currentTimeMillis())
    val result = when {
      // Pids missing from the new sample are dropped from the map. For example, 500 ms of CPU over
      // 1000 ms on 4 processors gives 0.5 / 4 = 0.125.
      prev.timestamp >= 0 -> processIds.mapNotNull { pid -> calculateCpuLoad(pid, prev, nextRun)?.div(availableProcessors)?.let { pid to it } }.toMap()
      else -> null
    }
    // The sample is stored even on the first call, so the next call has a baseline.
    prev = nextRun
    return result
  }

  private fun calculateCpuLoad(pid: Int, prev: Output, next: Output): Double? {
    val prevCpuTime: Long? = prev.getCpuTime(pid)
    val nextCpuTime: Long? = next.getCpuTime(pid)
    if (nextCpuTime == null) {
      return null
    }
    // A pid absent from the previous sample counts from zero, so all of its accumulated CPU time
    // is attributed to this interval.
    val cpuTime = nextCpuTime - (prevCpuTime ?: 0)
    val wallTime = next.timestamp - prev.timestamp
    assert(wallTime > 0) { "timestamp is negative or 0 (actual vals is $wallTime)" }
    assert(cpuTime >= 0) { "cpu time is negative $cpuTime" }
    // The unit is CPU milliseconds per wall millisecond, so one fully busy core gives 1.0 before
    // dividing by the processor count.
    return cpuTime.toDouble() / wallTime
  }

  private data class IntLongPair(val pid: Int, val cpuTime: Long)

  private data class Output(val cpuTimeTable: List<IntLongPair>, val timestamp: Long) {
    fun getCpuTime(pid: Int): Long? {
      // Linear scan; if a pid appears twice, the first entry wins.
      return cpuTimeTable.firstOrNull { it.pid == pid }?.cpuTime
    }
  }

  private interface OsDependentBatchCommand {
    /**
     * A batch command to obtain cpu time for all processes at one time
     */
    fun run(timeoutInMilliseconds: Int, filter: IntPredicate = IntPredicate { true }): List<IntLongPair>
  }

  /**
   * Processes whose total CPU duration is unavailable are skipped; times are converted to
   * milliseconds.
   */
  private object JavaBatchCommand : OsDependentBatchCommand {
    @Suppress("UNCHECKED_CAST")
    override fun run(timeoutInMilliseconds: Int, filter: IntPredicate): List<IntLongPair> = ProcessHandle.allProcesses()
      .filter { filter.test(it.pid().toInt()) }
      .map { ph -> ph.info().totalCpuDuration().orNull()?.let { IntLongPair(ph.pid().toInt(), it.toMillis()) } }
      .filter { it != null }.toList() as List<IntLongPair>
  }

  private object MacBatchCommand : OsDependentBatchCommand {
    override fun run(timeoutInMilliseconds: Int, filter: IntPredicate): List<IntLongPair> {
      // calling `ps` command
      val output = ExecUtil.execAndGetOutput(GeneralCommandLine("/bin/ps", "-a", "-x", "-o", "pid,cputime"), timeoutInMilliseconds)
      // A failed `ps` gives an empty sample, so no pid gets a load on this call.
      if (output.exitCode != 0) {
        return emptyList()
      }
      val stdout = output.stdout
      val lines = StringUtil.splitByLinesDontTrim(stdout)
      val header = lines[0]
      // The PID column is right-aligned, so the pid field ends where "PID" ends in the header, and
      // the time column begins there.
      val pidEnd = header.indexOf("PID") + 3 // offset + length

      // output format (ps -a -x -o pid,cputime)
      //  PID     TIME
      //   38 195:32.82
      //   42   0:00.87
      //  101   0:53.92

      val data = ArrayList<IntLongPair>(lines.size)
      // Matches minutes:seconds.hundredths. For example, 195:32.82 becomes (195*60+32)*1000 +
      // 82*10 = 11732820 ms. Times in any other form do not match and are skipped.
      val regex = Regex("(\\d+):([0-5]\\d)\\.(\\d{2})")

      // Starts at 1 to skip the header line.
      for (i in 1..lines.lastIndex) {
        val line = lines[i]
        val pid = line.substring(0, pidEnd).trim().toInt()
        if (filter.test(pid)) {
          val result = regex.matchEntire(line.substring(startIndex = pidEnd).trim())
          if (result != null && result.groupValues.size == 4) {
            val minutesToSeconds = result.groupValues[1].toInt() * 60
            val secondsToMilliseconds = (minutesToSeconds + result.groupValues[2].toInt()) * 1000
            data.add(IntLongPair(pid, secondsToMilliseconds + result.groupValues[3].toLong() * 10))
          }
        }
      }
      return data
    }
  }
}
