/*
 * Describes why an async-profiler session probably failed: each reason carries a log name, a
 * statistics value and a localized text built by message(). Reasons without parameters are
 * singleton objects that share Simple, which looks up one fixed message key. ShortSession instead
 * passes its duration to its message.
 */
package com.intellij.profiler.ultimate.async.troubleshooting

import com.intellij.profiler.statistics.StatisticsProfilerErrorReason
import com.intellij.profiler.ultimate.profilerMessage

/** A likely reason of a failed async-profiler session: a message for the user, a name for the log, and one for statistics. */
sealed class AsyncProfilerErrorReason(val shortName: String, val statisticsReason: StatisticsProfilerErrorReason) {
  /**
   * Each subclass builds its text on demand, while shortName and statisticsReason are fixed at
   * construction.
   */
  abstract fun message(): String

  class ShortSession(private val durationMs: Long) : AsyncProfilerErrorReason("short session", StatisticsProfilerErrorReason.SHORT_SESSION) {
    /**
     * The duration is the message's only parameter, so a 300 ms session formats the text with 300.
     */
    override fun message() = profilerMessage("async.profiler.troubleshoot.reason.short.session", durationMs)
  }

  /**
   * Because these reasons are objects, they are singletons and equality checks compare identity.
   */
  object Gradle : Simple("gradle", StatisticsProfilerErrorReason.GRADLE, "async.profiler.troubleshoot.reason.gradle")
  object DuplicateArguments : Simple("duplicate arguments", StatisticsProfilerErrorReason.DUPLICATE_ARGUMENTS,
                                     "async.profiler.troubleshoot.reason.duplicate.arguments")
  object IncompatibleJdk : Simple("incompatible jdk", StatisticsProfilerErrorReason.INCOMPATIBLE_JDK,
                                  "async.profiler.troubleshoot.reason.incompatible.jdk")
  object JfrSyncInitializationInterrupted : Simple("jfrsync initialization interrupted", StatisticsProfilerErrorReason.JFR_SYNC_INITIALIZATION_INTERRUPTED,
                                                   "async.profiler.troubleshoot.reason.jfrsync.initialization.interrupted")
  object JfrSyncStartFailure : Simple("jfrsync start failure", StatisticsProfilerErrorReason.JFR_SYNC_START_FAILURE,
                                      "async.profiler.troubleshoot.reason.jfrsync.start.failure")
  object StoppedBeforeFlushing : Simple("stopped before flushing", StatisticsProfilerErrorReason.STOPPED_BEFORE_FLUSHING,
                                        "async.profiler.troubleshoot.reason.stopped.before.flushing")
  object ForcefulKill : Simple("forceful kill", StatisticsProfilerErrorReason.FORCEFUL_KILL,
                               "async.profiler.troubleshoot.reason.forceful.kill")

  /**
   * Base for the parameterless reasons: message() looks up messageKey with no arguments.
   */
  abstract class Simple(shortName: String, statisticsReason: StatisticsProfilerErrorReason, private val messageKey: String) :
    AsyncProfilerErrorReason(shortName, statisticsReason) {
    override fun message() = profilerMessage(messageKey)
  }
}
