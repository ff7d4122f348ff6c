/*
 * A predicate that accepts a type only when it is not null.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.hprof.api.MuiType

internal object NonNullTypeFilter : (MuiType?) -> Boolean {
  override fun invoke(aClass: MuiType?): Boolean {
    return aClass != null
  }
}
