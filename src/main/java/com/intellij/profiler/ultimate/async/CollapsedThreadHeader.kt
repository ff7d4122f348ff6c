/*
 * Builds a bracketed thread header from the name and native id, for example [main tid=42]; empty
 * parts are skipped, so both empty give [].
 */
package com.intellij.profiler.ultimate.async

import com.intellij.profiler.model.ThreadInfo

internal object CollapsedThreadHeader : (ThreadInfo) -> String {

  override fun invoke(it: ThreadInfo): String = buildString {
    if (it.name.isNotEmpty()) {
      append(it.name)
    }
    if (it.nativeId.isNotEmpty()) {
      if (isNotEmpty()) append(" ")
      append("tid=${it.nativeId}")
    }
  }.let { "[$it]" }

}
