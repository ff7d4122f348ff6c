/*
 * A stateless function object that builds a native thread from an id string.
 */
package com.intellij.profiler.ultimate.jbonlymac

import com.intellij.profiler.model.NativeThread
import com.intellij.profiler.model.ThreadInfo

internal object DTraceThreadParser : (String) -> ThreadInfo {
  override fun invoke(id: String): ThreadInfo = NativeThread.fromId(id)
}
