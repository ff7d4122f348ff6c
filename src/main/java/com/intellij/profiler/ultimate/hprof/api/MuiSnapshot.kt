/*
 * Declares the query interface of an indexed heap snapshot, generic over its class and object
 * types. Iteration methods push results into a MuiVisitor instead of returning collections.
 * Methods that take a ProgressIndicator can run long work such as dominator or path computation.
 * Retained sizes stay null until doCalculateRetainedSize has run, which isRetainedSizeCalculated
 * reports.
 */
package com.intellij.profiler.ultimate.hprof.api

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.profiler.ultimate.hprof.api.visitors.MuiVisitor

/** An indexed heap snapshot: its classes, objects, references, GC roots and dominator tree. */
interface MuiSnapshot<out T : MuiType, out I : MuiInstance> {
  fun forEachType(block: MuiVisitor<T>)
  fun getTypeById(id: Long): T?
  fun getTypeByName(fqn: String): T?
  fun getTypeByRegex(regex: String): Collection<T>
  /**
   * Maps one of the MuiTypes constants to the id of that class in this snapshot.
   */
  fun getIdOfType(type: MuiTypes): Long
  fun getInstanceType(id: Long): T
  fun getInstanceById(id: Long): I?
  fun forEachInstance(block: MuiVisitor<I>)
  fun forEachInstance(ids: LongIterator, block: MuiVisitor<I>)
  fun forEachInstance(type: @UnsafeVariance T, block: MuiVisitor<I>)
  fun forEachInstanceDominator(ids: LongIterator, indicator: ProgressIndicator?, block: MuiVisitor<I>)
  fun getRootInstances(block: MuiVisitor<I>)
  fun getRootReason(id: Long): String?
  fun getThreads(): Collection<MuiThread>
  fun getShortestPaths(id: Long, indicator: ProgressIndicator?): MuiTree<I>
  fun getForwardReferences(id: Long, limit: Int, indicator: ProgressIndicator?): Array<MuiElement>
  fun getReverseReferences(id: Long, limit: Int, indicator: ProgressIndicator?): Array<MuiElement>
  /** Objects that no other object dominates. */
  fun getDominators(indicator: ProgressIndicator?, block: MuiVisitor<I>)
  fun getDominator(id: Long, indicator: ProgressIndicator?): Long?
  /** Objects that [id] dominates immediately. */
  fun getRetained(id: Long, indicator: ProgressIndicator?, block: MuiVisitor<I>)
  /** All objects that [id] dominates. */
  fun getFlatRetained(id: Long, indicator: ProgressIndicator?, block: MuiVisitor<I>)
  /**
   * After this has run, isRetainedSizeCalculated is true and retainedSize values stop being null.
   */
  fun doCalculateRetainedSize(indicator: ProgressIndicator?)
  fun isRetainedSizeCalculated(): Boolean
  fun getTypeCount(): Long
  fun getClassLoaderCount(): Long
  fun getThreadCount(): Long
  fun getRootCount(): Long
  fun getTotalInstances(): Long
  fun getTotalBytes(): Long
  fun isReady(): Boolean
  fun isAutoload(): Boolean
}
