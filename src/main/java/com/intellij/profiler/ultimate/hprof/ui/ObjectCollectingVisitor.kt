/*
 * Walks the instances of one type through the comparator-aware base visitor, passing on the depth,
 * limit and comparator. Instances whose ids are in the known set are reported as ignored. Each
 * accepted instance first updates the progress indicator and then defers to the base acceptance.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.profiler.ultimate.hprof.api.MuiInstance
import com.intellij.profiler.ultimate.hprof.api.MuiType
import com.intellij.profiler.ultimate.hprof.api.visitors.MuiVisitorWithComparator

import it.unimi.dsi.fastutil.longs.LongSet

import java.util.Comparator

class ObjectCollectingVisitor(
  private val limit: Int,
  private val type: MuiType,
  private val localIndicator: ProgressIndicator,
  private val knownObjects: LongSet,
  depth: Int,
  comparator: Comparator<*>?
) : MuiVisitorWithComparator<MuiInstance>(depth, limit, comparator) {
  /**
   * Counts accept calls so far; it is read before being incremented, so the first instance reports
   * a fraction of 0.
   */
  var counter: Int = 0

  override fun accept(value: MuiInstance): Boolean {
    // progress is measured against the limit when instances are taken unsorted, otherwise against all instances
    localIndicator.fraction = if (limit > 0 && comparator == null) {
      counter++.toDouble() / limit
    }
    else {
      counter++.toDouble() / type.instanceCount
    }
    return super.accept(value)
  }

  /**
   * Only reads the known id set and never adds to it, so accepted instances are not recorded here.
   */
  override fun isIgnored(value: MuiInstance): Boolean {
    return knownObjects.contains(value.id)
  }
}
