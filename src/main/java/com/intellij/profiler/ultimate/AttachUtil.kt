package com.intellij.profiler.ultimate

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.concurrency.AppExecutorUtil
import com.sun.tools.attach.VirtualMachine
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

private val LOG = Logger.getInstance("#com.intellij.profiler.ultimate.AttachUtil")

/**
 * Attaches to the JVM [pid] through the attach API and runs [block] with it, then detaches.
 * @return the error, if attaching or [block] failed; `null` on success
 */
inline fun safeVMAttach(pid: Int, block: (VirtualMachine) -> Unit): Throwable? {
  // vm is declared outside the try so the finally block can detach even when block fails.
  var vm: VirtualMachine? = null
  return try {
    vm = VirtualMachine.attach(pid.toString())
    block(vm)
    null
  }
  catch (e: Throwable) {
    // Any failure, including one thrown by block, is returned instead of thrown.
    e
  }
  finally {
    // A failure to detach is ignored so it does not replace the result.
    try { vm?.detach() } catch (_: Exception) { }
  }
}

/** Runs a diagnostic command (`jcmd`) in [vm] and returns its output. */
fun execJCmd(vm: VirtualMachine, command: List<String>): String = execJCmd(vm, command.toTypedArray())

fun execJCmd(vm: VirtualMachine, command: Array<String>): String {
  // jcmd is taken from the running JVM's own java.home, with an .exe suffix on Windows.
  val jcmd = File(System.getProperty("java.home"), "bin/" + if (File.separatorChar == '\\') "jcmd.exe" else "jcmd")
  val process = ProcessBuilder(listOf(jcmd.path, vm.id()) + command).redirectErrorStream(true).start()
  // The output is read on another thread while waiting, so a full pipe cannot block jcmd.
  val reading = CompletableFuture.supplyAsync({ process.inputStream.bufferedReader().use { it.readText() } }, AppExecutorUtil.getAppExecutorService())
  // After 60 seconds jcmd is killed. Its stream then ends, and get returns whatever was read.
  if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly()
  val output = reading.get()
  LOG.debug("jcmd ${vm.id()} ${command.joinToString(" ")}: $output")
  return output
}

/** Loads a native agent into [vm]; returns the JVM's response ("return code: 0" on success). */
fun loadAgentWithoutCheck(vm: VirtualMachine, agentPath: String, options: String): String {
  // loadAgentPath throws if the agent fails to load or start, so the fixed response is returned
  // only on success.
  vm.loadAgentPath(agentPath, options)
  return "return code: 0"
}
