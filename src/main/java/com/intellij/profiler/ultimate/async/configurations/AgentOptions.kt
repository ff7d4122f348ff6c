/*
 * Builds the agent argument string: start and the user settings first, then registry-driven tuning
 * flags for the bundled agent only, then output and log file paths; stopAgent gives the stop
 * command.
 */
package com.intellij.profiler.ultimate.async.configurations

import com.intellij.openapi.util.registry.Registry
import java.io.File

data class AgentOptions(private val settings: String, private val isBundledAgent: Boolean) {
  fun agentArgs(attach: Boolean, file: File? = null, log: File? = null) = buildString {
    append("start")
    if (settings.isNotEmpty()) append(",$settings")

    if (isBundledAgent) {
      // kotlininline is turned off when the registry flag is off, or when attaching while the
      // attach-specific flag is off.
      if (!Registry.`is`("idea.profiler.kotlin.inline") || attach && !Registry.`is`("idea.profiler.attach.kotlin.inline")) {
        append(",kotlininline=false")
      }
      if (!Registry.`is`("idea.profiler.merge.sleeping.samples")) {
        append(",mergesleep=false")
      }
      if (!Registry.`is`("idea.profiler.do.not.record.unused.events")) {
        append(",recordunused=true")
      }
    }

    file?.let { append(",file=${it.absolutePath}") }
    log?.let { append(",log=${it.absolutePath},loglevel=DEBUG") }
  }

  fun stopAgent() = "stop"
}
