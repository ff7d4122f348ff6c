/*
 * Offers Java profilers in the attach-to-process list for local processes. On the first request
 * for a given context holder, the provider scans for Java processes, keys them by pid and caches
 * the map in that holder. For each listed process it looks up the pid and builds one attach entry
 * per available Java profiler configuration that yields an attacher. Each entry logs a usage event
 * and then delegates the attach to its attacher. The presentation group reads the same cached map
 * to show a process's full name, falling back to the executable name, and marks the IDE's own
 * process.
 */
package com.intellij.profiler.ultimate

import com.intellij.execution.process.OSProcessUtil
import com.intellij.execution.process.ProcessInfo
import com.intellij.icons.AllIcons
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.profiler.api.AttachableTargetProcess
import com.intellij.profiler.api.ProfilerProcess
import com.intellij.profiler.api.XLocalAttachProfiler
import com.intellij.profiler.api.XLocalAttachProfilerProvider
import com.intellij.profiler.api.configurations.ProfilerAttacher
import com.intellij.profiler.api.configurations.ProfilerRunConfigurationsManager
import com.intellij.profiler.api.configurations.configurationType
import com.intellij.profiler.api.configurations.createAttacher
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.xdebugger.attach.XAttachProcessPresentationGroup
import javax.swing.Icon
import org.jetbrains.concurrency.Promise

class JavaLocalAttachProfilerProvider : XLocalAttachProfilerProvider {
  override val isEnabled: Boolean
    get() = true

  override val presentationGroup: XAttachProcessPresentationGroup
    get() = JavaProfilerAttachGroup

  override fun getAvailableProfilers(project: Project,
                                     process: ProcessInfo,
                                     contextHolder: UserDataHolder): List<XLocalAttachProfiler> {

    // The map is stored in the holder on the first call, so the process scan runs once per holder
    // rather than once per listed process.
    var processesMap = contextHolder.getUserData(PROCESSES_MAP_KEY)
    if (processesMap == null) {
      processesMap = computeProcessesMap()
      contextHolder.putUserData(PROCESSES_MAP_KEY, processesMap)
    }


    // Pids absent from the map yield an empty list instead of an error.
    val targetProcess = processesMap[process.pid] ?: return emptyList() // not an error, process may not be a local java one
    return profilersFactory(targetProcess)
  }

  companion object {
    private val PROCESSES_MAP_KEY = Key.create<Map<Int, AttachableTargetProcess>>("PROCESSES_MAP")

    /**
     * Processes are keyed by pid; if two entries share a pid, toMap keeps the last one.
     */
    private fun computeProcessesMap(): Map<Int, JavaTargetProcess> =
      getAllJavaProcesses(ProgressManager.getInstance().progressIndicator)
        .map { it.pid to it }
        .toMap()

    @Suppress("UnstableApiUsage")
    internal fun profilersFactory(targetProcess: AttachableTargetProcess): List<XLocalAttachProfiler> {
      // Keeps only configurations whose type is an available Java profiler type and drops those
      // for which createAttacher returns null; a null display name becomes "unnamed". For example,
      // with three configurations where one is not a Java type and one gives no attacher, one
      // entry results.
      return ProfilerRunConfigurationsManager.getInstance().configurations
        .filter {
          (it.configurationType as? JavaProfilerConfigurationType<*>)?.isAvailable == true
        }.mapNotNull { configuration ->
          configuration.createAttacher()?.let {
            it to configuration
          }
        }.map { (attacher, configuration) ->
          Wrapper(
            configuration.displayName ?: "unnamed",
            targetProcess,
            configuration.configurationTypeId,
            attacher
          )
        }
    }

    private class Wrapper(
      override val profilerDisplayName: String,
      override val targetProcess: AttachableTargetProcess,
      private val configurationType: String,
      private val attacher: ProfilerAttacher
    ) : XLocalAttachProfiler {
      override fun attachProfiler(project: Project): Promise<out ProfilerProcess<out AttachableTargetProcess>> {
        // The attach is logged with the configuration type id and pid before attaching, so the
        // event is recorded even if the returned promise later fails.
        @Suppress("UnstableApiUsage")
        ProfilerUsageTriggerCollector.logProfilerAttach(project, configurationType, targetProcess.pid.toLong())
        return attacher.attachTo(targetProcess, project)
      }
    }

    /**
     * Group for Java profilers in the attach-to-process list.
     */
    private object JavaProfilerAttachGroup : XAttachProcessPresentationGroup {
      override fun getOrder(): Int = -10

      override fun getGroupName() = profilerMessage("profiler.attach.group.name")

      override fun getItemIcon(project: Project, info: ProcessInfo, dataHolder: UserDataHolder): Icon = AllIcons.RunConfigurations.Application

      override fun getItemDisplayText(project: Project, info: ProcessInfo, dataHolder: UserDataHolder): String {
        val processesMap = dataHolder.getUserData(PROCESSES_MAP_KEY)
        // Uses the cached full name when it is present and non-empty; otherwise, including when no
        // map has been cached in this holder, it uses the executable display name.
        val fullName = processesMap?.get(info.pid)?.fullName.orEmpty().ifEmpty { info.executableDisplayName }

        // Only the IDE's own process gets the localized "current" message in parentheses before
        // its name.
        return if (info.pid == OSProcessUtil.getCurrentProcessId()) {
          "(${profilerMessage("attach.process.current")}) $fullName"
        }
        else {
          fullName
        }
      }
    }
  }
}
