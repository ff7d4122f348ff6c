package com.intellij.profiler.api.monitor

/** One reading of a JVM: CPU load (0..1), heap figures in MB, thread and class counts (-1 when not read), time in ms. */
data class CpuAndMemoryInfo(
  val processCpuLoad: Double,
  val usedHeapMemory: Long,
  val heapMemoryMax: Long,
  val committedHeapMemory: Long,
  val threadCount: Int,
  val daemonThreadCount: Int,
  val loadedClassCount: Int,
  val msecond: Long,
)
