package com.intellij.profiler.ultimate.jfr.events

import org.openjdk.jmc.common.IMCFrame

/** What the builders need to know of the whole recording. */
data class Context(
  val wallClockIntervalMs: Double?,
  val ignoreNativeStacks: Boolean,
  val hasFakeNativeEvents: Boolean,
  val maybeResolvedNativeFrames: HashMap<IMCFrame, IMCFrame>,
)
