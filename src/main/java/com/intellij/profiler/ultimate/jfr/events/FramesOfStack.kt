/*
 * Exposes stack-frame extraction as a function object that returns the frames of a given JMC stack
 * trace.
 */
package com.intellij.profiler.ultimate.jfr.events

import org.openjdk.jmc.common.IMCFrame
import org.openjdk.jmc.common.IMCStackTrace

internal object FramesOfStack : (IMCStackTrace) -> List<IMCFrame> {
  override fun invoke(stack: IMCStackTrace): List<IMCFrame> = stack.frames
}
