package com.intellij.profiler.api.monitor

import com.sun.management.HotSpotDiagnosticMXBean
import com.sun.management.OperatingSystemMXBean
import com.sun.tools.attach.AttachNotSupportedException
import com.sun.tools.attach.VirtualMachine
import java.io.IOException
import java.lang.management.ManagementFactory
import java.lang.management.MemoryMXBean
import java.lang.management.ThreadMXBean
import javax.management.MBeanServerConnection
import javax.management.remote.JMXConnector
import javax.management.remote.JMXConnectorFactory
import javax.management.remote.JMXServiceURL

/**
 * Connection to a local JVM by pid: the attach API starts its local management agent, the platform MXBeans are read over JMX.
 * The current JVM is read directly (a JVM may not attach to itself).
 */
class JavaProcessMonitor private constructor(val pid: Int, private val connector: JMXConnector?) : AutoCloseable {
  private val connection: MBeanServerConnection = connector?.mBeanServerConnection ?: ManagementFactory.getPlatformMBeanServer()

  val osBean: OperatingSystemMXBean = proxy(ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME)
  val memoryBean: MemoryMXBean = proxy(ManagementFactory.MEMORY_MXBEAN_NAME)
  val threadBean: ThreadMXBean = proxy(ManagementFactory.THREAD_MXBEAN_NAME)
  val diagnosticBean: HotSpotDiagnosticMXBean get() = proxy("com.sun.management:type=HotSpotDiagnostic")

  private inline fun <reified T> proxy(name: String): T = ManagementFactory.newPlatformMXBeanProxy(connection, name, T::class.java)

  /** Reads the current CPU load and heap of the JVM (heap figures in MB). */
  fun readInfo(): CpuAndMemoryInfo {
    val heap = memoryBean.heapMemoryUsage
    return CpuAndMemoryInfo(osBean.processCpuLoad.coerceAtLeast(0.0), heap.used shr 20, heap.max shr 20, heap.committed shr 20,
                            threadBean.threadCount, threadBean.daemonThreadCount, -1, System.currentTimeMillis())
  }

  override fun close() {
    connector?.close()
  }

  companion object {
    @JvmStatic
    fun connect(pid: Int): JavaProcessMonitor {
      if (pid.toLong() == ProcessHandle.current().pid()) return JavaProcessMonitor(pid, null)
      val vm = try {
        VirtualMachine.attach(pid.toString())
      }
      catch (e: AttachNotSupportedException) {
        throw IOException(e.message, e)
      }
      val address = try { vm.startLocalManagementAgent() } finally { vm.detach() }
      return JavaProcessMonitor(pid, JMXConnectorFactory.connect(JMXServiceURL(address)))
    }

    inline fun <T> connect(pid: Int, block: (JavaProcessMonitor) -> T): T = connect(pid).use(block)

    /** Dumps the live objects of the JVM's heap to [path] (HPROF format). */
    @JvmStatic
    @Throws(IOException::class)
    fun dumpHeap(pid: Int, path: String) {
      connect(pid) { it.diagnosticBean.dumpHeap(path, true) }
    }
  }
}
