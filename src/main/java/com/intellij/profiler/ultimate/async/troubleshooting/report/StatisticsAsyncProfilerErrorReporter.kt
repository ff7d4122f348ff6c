/*
 * Turns async profiler failures and recoveries into usage statistics events instead of log text.
 * Both overrides go through report, which maps the dump state, the reasons and the attach or run
 * mode onto statistics enums. It then hands these, with the profiler process's project, to the
 * matching ProfilerUsageTriggerCollector method. The raw log text is ignored.
 */
package com.intellij.profiler.ultimate.async.troubleshooting.report

import com.intellij.openapi.project.Project
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.profiler.statistics.StatisticsProfilerErrorDumpState
import com.intellij.profiler.statistics.StatisticsProfilerErrorReason
import com.intellij.profiler.statistics.StatisticsProfilerRunningMode
import com.intellij.profiler.ultimate.DumpState
import com.intellij.profiler.ultimate.JavaProfilerErrorContext
import com.intellij.profiler.ultimate.async.troubleshooting.AsyncProfilerErrorReason
import java.util.EnumSet

internal class StatisticsAsyncProfilerErrorReporter : AsyncProfilerErrorReporter() {
  override fun reportError(info: JavaProfilerErrorContext, log: String, reasons: List<AsyncProfilerErrorReason>) =
    report(info, reasons, ProfilerUsageTriggerCollector::logProfilerError)

  override fun reportRecover(info: JavaProfilerErrorContext, log: String, reasons: List<AsyncProfilerErrorReason>) =
    report(info, reasons, ProfilerUsageTriggerCollector::logProfilerRecover)

  private inline fun report(
    info: JavaProfilerErrorContext,
    reasons: List<AsyncProfilerErrorReason>,
    doReport: (Project, StatisticsProfilerErrorDumpState, EnumSet<StatisticsProfilerErrorReason>, StatisticsProfilerRunningMode) -> Unit
  ) {
    // Unlike the log reporter, NON_EMPTY is accepted here and mapped one-to-one.
    val statisticsDumpState = when (info.dumpState) {
      DumpState.NON_EMPTY -> StatisticsProfilerErrorDumpState.NON_EMPTY
      DumpState.EMPTY -> StatisticsProfilerErrorDumpState.EMPTY
      DumpState.NOT_EXIST -> StatisticsProfilerErrorDumpState.NOT_EXIST
    }
    // An EnumSet collapses duplicates, so two reasons with the same statisticsReason are recorded
    // once; no reasons yields an empty set.
    val statisticsReasons = EnumSet.noneOf(StatisticsProfilerErrorReason::class.java)
    for (reason in reasons) {
      statisticsReasons.add(reason.statisticsReason)
    }
    // attachMode true maps to ATTACH; any other run is reported as RUN.
    val runningMode = if (info.attachMode) StatisticsProfilerRunningMode.ATTACH else StatisticsProfilerRunningMode.RUN
    val project = info.profilerProcess.project
    doReport(project, statisticsDumpState, statisticsReasons, runningMode)
  }
}
