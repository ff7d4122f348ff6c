/*
 * Returns a fresh, empty ThreadData for any thread; which thread is passed in makes no difference.
 */
package com.intellij.profiler.ultimate.jfr.events

import org.openjdk.jmc.common.IMCThread

internal object NewThreadData : (IMCThread) -> JfrSamplingSingleEventTypeBuilder.ThreadData {
  override fun invoke(thread: IMCThread): JfrSamplingSingleEventTypeBuilder.ThreadData {
    return JfrSamplingSingleEventTypeBuilder.ThreadData()
  }
}
