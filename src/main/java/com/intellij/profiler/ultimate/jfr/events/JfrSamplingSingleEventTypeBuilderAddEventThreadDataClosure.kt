package com.intellij.profiler.ultimate.jfr.events

import org.openjdk.jmc.common.IMCThread

internal object JfrSamplingSingleEventTypeBuilderAddEventThreadDataClosure : (IMCThread) -> JfrSamplingSingleEventTypeBuilder.ThreadData {
  override fun invoke(p1: IMCThread): JfrSamplingSingleEventTypeBuilder.ThreadData {
    return JfrSamplingSingleEventTypeBuilder.ThreadData()
  }
}
