/*
 * Keeps one binding per run configuration, pairing its profiler process with the console wrapper
 * created for it. Either call may come first: wrapConsole builds the wrapper from whatever process
 * is already bound, and registerProfilerProcess pushes a process into a wrapper that already
 * exists. A process whose target is a StartedExternallyProcess is still stored, but it is refused:
 * no panel is injected, and wrapConsole returns null for that configuration. Wrappers drop their
 * own binding when disposed.
 */
package com.intellij.profiler.ultimate.widget

import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.profiler.api.AttachableTargetProcess
import com.intellij.profiler.api.registerRunningProfilerProcess
import com.intellij.profiler.ultimate.JavaProfilerProcess
import com.intellij.profiler.ultimate.async.StartedExternallyProcess

/**
 * Shows a widget on a Run Configuration console.
 */
@Service(Service.Level.PROJECT)
class JavaProfilerConsoleWidgetManager {
  /**
   * Keyed by configuration; a binding may hold a process, a widget, or both.
   */
  private val myBindings: MutableMap<RunConfigurationBase<*>, MyProcessWidgetBinding> = mutableMapOf()

  fun wrapConsole(configuration: RunConfigurationBase<*>, console: ConsoleView): ConsoleView? {
    val binding = myBindings.getOrPut(configuration) { MyProcessWidgetBinding() }

    val process = binding.profilerProcess
    // A null result means no wrapper is made for a configuration bound to an external process.
    if (process != null && !checkProcess(process)) return null

    // Overwrites any widget previously stored for this configuration.
    binding.widget = JavaConsoleWithProfilerWidget(console, configuration, binding.profilerProcess)
    return binding.widget
  }

  /**
   * Sets or updates the profiler process for a [configuration].
   */
  fun registerProfilerProcess(configuration: RunConfigurationBase<*>, profilerProcess: JavaProfilerProcess<*>): Boolean {
    val binding = myBindings.getOrPut(configuration) { MyProcessWidgetBinding() }

    if (profilerProcess.targetProcess is AttachableTargetProcess) {
      // Only processes with attachable targets are registered globally; the binding below is
      // updated either way.
      registerRunningProfilerProcess(profilerProcess)
    }

    binding.profilerProcess = profilerProcess

    if (checkProcess(profilerProcess)) {
      // Inject the profiler process into the existing console.
      // If it has not been created, it is assumed that it will be created later, and [wrapConsole] will do the job
      binding.widget?.initProcess(profilerProcess)
      return true
    }
    else return false
  }

  fun findWidget(process: JavaProfilerProcess<*>): JavaConsoleWithProfilerWidget? {
    // Matches by identity and returns the first binding holding this exact process.
    return myBindings.values.find { it.profilerProcess === process }?.widget
  }

  fun removeConsole(console: JavaConsoleWithProfilerWidget) {
    // Removes the whole binding, so the configuration's stored process is forgotten too.
    myBindings.values.removeIf { console === it.widget }
  }

  private fun checkProcess(profilerProcess: JavaProfilerProcess<*>): Boolean {
    // Externally started targets get no widget; every other target passes.
    if (profilerProcess.targetProcess is StartedExternallyProcess) {
      LOG.info("Profiler widget for the external process is not available at the moment")
      return false
    }

    return true
  }

  private class MyProcessWidgetBinding(
    var profilerProcess: JavaProfilerProcess<*>? = null,
    var widget: JavaConsoleWithProfilerWidget? = null
  )

  companion object {
    private val LOG = Logger.getInstance(JavaProfilerConsoleWidgetManager::class.java)

    @JvmStatic
    fun getInstance(project: Project): JavaProfilerConsoleWidgetManager =
      project.service()
  }
}
