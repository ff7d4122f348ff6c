/*
 * Background task that computes retained sizes for the whole snapshot with determinate progress,
 * then builds a Retained reverse-reference panel for the owner's selected value.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.Disposer

internal class RetainedDominatorsLoader(val owner: ObjectViewPanel<*, *>) : (ProgressIndicator) -> ReverseReferencePanel.Retained<*> {
  override fun invoke(indicator: ProgressIndicator): ReverseReferencePanel.Retained<*> {
    indicator.isIndeterminate = false
    // The progress callback aborts with ProcessCanceledException once the owner panel is disposed,
    // and otherwise honours user cancellation.
    owner.snapshot.doCalculateRetainedSize(OnePercentProgressIndicator(indicator) { progress, _ ->
      if (Disposer.isDisposed(owner)) throw ProcessCanceledException()
      progress.checkCanceled()
    })
    owner.cancelIfDisposed(owner)
    return ReverseReferencePanel.Retained(owner.view, owner.snapshot, owner.selectedValue, owner)
  }
}
