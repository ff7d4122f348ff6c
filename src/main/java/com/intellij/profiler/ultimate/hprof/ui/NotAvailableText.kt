/*
 * Returns the localized message for the hprof.object.view.na key each time it is invoked.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.profilerMessage

internal object NotAvailableText : () -> String {
  override fun invoke(): String {
    return profilerMessage("hprof.object.view.na")
  }
}
