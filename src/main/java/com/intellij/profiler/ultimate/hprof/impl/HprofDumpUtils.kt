package com.intellij.profiler.ultimate.hprof.impl

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.profiler.ultimate.hprof.api.MuiSnapshot
import com.intellij.profiler.ultimate.hprof.api.visitors.MuiVisitor

internal val MuiSnapshot<*, *>.totalInstances: Long get() = getTotalInstances()
internal val MuiSnapshot<*, *>.totalBytes: Long get() = getTotalBytes()
internal val HprofDump.domFile get() = getDomFile()
internal val HprofDump.allRoots get() = getAllRoots()

/** Shows [counter] of [total] done in the [phase]-th part (counted from the end) of a task. */
internal fun HprofDump.update(indicator: ProgressIndicator, counter: Long, total: Long = getTotalInstances(), phase: Int = 1) {
  if ((counter and 0xFFF) == 0L) indicator.fraction = (counter.toDouble() / total.coerceAtLeast(1) / phase).coerceIn(0.0, 1.0)
}

/** Visits an object that may be missing: a missing one is skipped. */
internal fun <T : Any> MuiVisitor<T>.accept(value: T?): Boolean = value == null || accept(value)
