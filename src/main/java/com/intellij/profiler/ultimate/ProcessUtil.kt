/*
 * Lists local Java processes by joining JVM discovery with the OS process list by pid. Windows
 * uses the attach API and other systems use jvmstat. JVMs whose pid is missing from the OS list,
 * or whose details cannot be read, are logged at debug level and skipped. It also offers helpers
 * that read exit codes as user terminations and decide whether a profiler detached while its
 * target still runs.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.intellij.profiler.ultimate

import com.intellij.execution.Platform
import com.intellij.execution.process.ProcessInfo
import com.intellij.execution.process.impl.ProcessListUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.SystemInfo
import com.intellij.profiler.api.Attached
import com.sun.tools.attach.VirtualMachine
import com.sun.tools.attach.VirtualMachineDescriptor
import sun.jvmstat.monitor.HostIdentifier
import sun.jvmstat.monitor.MonitoredHost
import sun.jvmstat.monitor.MonitoredVm
import sun.jvmstat.monitor.MonitoredVmUtil
import sun.jvmstat.monitor.VmIdentifier

private val LOG = Logger.getInstance("#com.intellij.profiler.ultimate.ProcessUtil")

fun getAllJavaProcesses(progressIndicator: ProgressIndicator? = null) : List<JavaTargetProcess> {
  val processList = ProcessListUtil.getProcessList()
  // If a pid appears twice, toMap keeps the last ProcessInfo.
  val nativeProcesses : Map<Int, ProcessInfo> = processList.asSequence().map { Pair(it.pid, it) }.toMap()

  return if (SystemInfo.isWindows) {
    getAllJavaProcessesUsingVM(nativeProcesses, progressIndicator)
  }
  else {
    getAllJavaProcessesUsingJvmStat(nativeProcesses, progressIndicator)
  }

}

private fun getAllJavaProcessesUsingJvmStat(nativeProcesses : Map<Int, ProcessInfo>,
                                            progressIndicator: ProgressIndicator? = null) : List<JavaTargetProcess> {

  val monitoredHost = MonitoredHost.getMonitoredHost(HostIdentifier(null as? String))
  return monitoredHost.activeVms().mapNotNull { pid ->
    progressIndicator?.checkCanceled()
    var vm: MonitoredVm? = null
    try {
      // The "?mode=r" suffix attaches to the monitored VM in read mode.
      vm = monitoredHost.getMonitoredVm(VmIdentifier("//${pid}?mode=r"))
      val info = nativeProcesses[pid] ?: throw IllegalStateException("cannot find process with id=${pid}")
      val mainClass = MonitoredVmUtil.mainClass(vm, true)
      val jvmArgs = MonitoredVmUtil.jvmArgs(vm)
      val jvmFlags = MonitoredVmUtil.jvmFlags(vm)
      val commandLine = MonitoredVmUtil.commandLine(vm)

      JavaTargetProcess(info, mainClass, jvmArgs, jvmFlags, commandLine)
    }
    catch (e: Exception) {
      LOG.debug(e)
      null
    }
    finally {
      // The finally block detaches even when reading fails after a successful attach, so no
      // monitored VM stays attached.
      vm?.let { monitoredHost.detach(it) }
    }
  }
}

private fun getAllJavaProcessesUsingVM(nativeProcesses : Map<Int, ProcessInfo>,
                                       progressIndicator: ProgressIndicator? = null) : List<JavaTargetProcess> {

  return VirtualMachine.list().mapNotNull { vmd: VirtualMachineDescriptor ->
    progressIndicator?.checkCanceled()
    try {
      // A non-numeric descriptor id throws NumberFormatException, which the catch turns into a
      // skipped entry.
      val pid = vmd.id().toInt()
      // The display name's first token is used as the main class, e.g. "com.example.Main arg1"
      // gives "com.example.Main". JVM args and flags keep their defaults on this path.
      val mainClass = vmd.displayName().substringBefore(' ')
      val info = nativeProcesses[pid] ?: throw IllegalStateException("cannot find process with id=${pid}")

      JavaTargetProcess(info, mainClass, commandLine = vmd.displayName())
    }
    catch (e: Exception) {
      LOG.debug(e)
      null
    }
  }
}

/**
 * A null exit code matches no case and yields false. On Windows, -1073741510 is 0xC000013A read as
 * a signed 32-bit int.
 */
fun isProcessLikelyTerminatedByUser(exitCode: Int?) : Boolean {
  return when (Platform.current()) {
    Platform.WINDOWS -> {
      // STATUS_CONTROL_C_EXIT (0xC000013A) is weird code which doesn't look like an exit code at all
      exitCode == -1073741510
    }

    Platform.UNIX -> {
      exitCode == 130 || // 130 is 128 + SIGINT(2) and it means that the process was terminated with Ctrl+C
      exitCode == 137 // 137 = 128 + SIGKILL(9) and it means that the process was killed
    }
  }
}

/**
 * Counts as detached only while the state is not Attached and the target process is neither
 * terminating nor terminated.
 */
fun isProfilerDetached(profilerProcess: JavaProfilerProcess<*>) : Boolean {
  return profilerProcess.state != Attached &&
         profilerProcess.targetProcessHandler.let { !it.isProcessTerminating && !it.isProcessTerminated }
}

/**
 * A nullable Int receiver compiles to the same JVM signature as the top-level function, so a
 * distinct JVM name is required.
 */
@JvmName("isProcessLikelyTerminatedByUserExt")
fun Int?.isProcessLikelyTerminatedByUser(): Boolean = isProcessLikelyTerminatedByUser(this)

/**
 * The getter of an "is" property compiles to isProfilerDetached(JavaProfilerProcess), which
 * clashes with the function above without a distinct JVM name.
 */
val JavaProfilerProcess<*>.isProfilerDetached: Boolean
  @JvmName("isProfilerDetachedExt") get() = isProfilerDetached(this)
