/*
 * Computes a retained size for each heap object and a total for each class. calculate makes sure
 * dominators exist and resets every class total. If per-object sizes already exist, only the class
 * totals are recomputed. Otherwise each live object is seeded with its shallow size while its
 * dominator-tree children are counted; sizes are then folded upward from leaves into dominators,
 * and finally summed per class. abort clears the calculated flag only when this run started
 * without one, and it zeroes the class totals.
 */
package com.intellij.profiler.ultimate.hprof.impl

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.hprof.impl.utils.LiveObjectIterator
import com.intellij.profiler.ultimate.hprof.utils.IntList
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import java.util.function.LongToIntFunction

class RetainedSizeTask(
  private val dump: HprofDump,
  lock: ReentrantLock
) : HprofTask(lock) {
  private var wasRetainedSizeCalculated = false

  override fun abort(exception: Exception) {
    if (!wasRetainedSizeCalculated) {
      dump.index.isRetainedSizeCalculated = false
    }
    dump.classes.forEachClass(ClearRetainedSizeOnAbort)
  }

  override fun calculate(indicator: ProgressIndicator?) {
    wasRetainedSizeCalculated = dump.index.isRetainedSizeCalculated
    dump.calculateDominators(indicator)
    indicator?.text = profilerMessage("hprof.status.compute.retained")

    indicator?.isIndeterminate = false
    dump.classes.forEachClass(ClearRetainedSizeOnCalculate)

    if (wasRetainedSizeCalculated) {
      doCalculateClassRetainedSize(indicator)
    }
    else {
      val start = System.currentTimeMillis()
      indicator?.fraction = 0.0
      indicator?.isIndeterminate = false

      val objects = dump.allRoots.iterator()
      val liveObjectIterator = LiveObjectIterator(
        objects,
        dump.totalInstances.toInt(),
        LongToIntFunction { dump.index.getRemapId(it) },
        dump.outbounds
      )

      var c = 0L
      // A value of -1 marks an object not yet seen as live. The first visit raises it to 0 and
      // counts a leaf, and a dominator's first child, raising it from 0 to 1, removes it from the
      // leaf count.
      val childCount = IntList.OffHeap(dump.totalInstances.toInt())
      for (i in 0 until childCount.limit()) {
        childCount.put(i, -1)
      }
      val totalLeaves = AtomicReference<Int?>(0)
      while (liveObjectIterator.hasNext()) {
        val nextInt = liveObjectIterator.nextInt()

        dump.index.setRetainedSize(nextInt, dump.index.getShallowSize(nextInt))
        val cur = childCount[nextInt]

        if (cur == -1) {
          totalLeaves.set(totalLeaves.get()!! + 1)
        }

        childCount.put(nextInt, cur + 1)

        val d = dump.getRawDominator(nextInt)
        if (d >= 0) {
          val nxt = childCount[d]

          if (nxt == 0) {
            totalLeaves.set(totalLeaves.get()!! - 1)
          }
          childCount.put(d, nxt + 1)
        }

        if (indicator != null) {
          dump.update(indicator, c++, phase = 2)
        }
      }

      // Each pop pushes at most one dominator, so the stack never grows beyond the initial leaf
      // count.
      val leaves = LeafStack(totalLeaves)
      for (i in 0 until childCount.limit()) {
        if (childCount[i] == 0) {
          leaves.push(i)
        }
      }

      // Example: R dominates leaves A and B, so R's count is 2. Popping B adds B's size to R and
      // drops the count to 1. Popping A does the same and drops it to 0, which pushes R. Popping R
      // stops, since R has no dominator.
      while (!leaves.empty()) {
        val leaf = leaves.pop()
        childCount.put(leaf, childCount[leaf] - 1)

        val d = dump.getRawDominator(leaf)
        if (d >= 0) {
          dump.index.setRetainedSize(d, dump.index.getRetainedSize(d) + dump.index.getRetainedSize(leaf))
          childCount.put(d, childCount[d] - 1)
          if (childCount[d] == 0) {
            leaves.push(d)
          }
        }
      }

      // Class totals need the finished per-object retained sizes, so they are computed last.
      doCalculateClassRetainedSize(indicator?.let(::SecondHalfProgressIndicator))
      HprofDump.LOG.info("Retained size computed in " + (System.currentTimeMillis() - start) + " ms")
    }
  }

  private fun doCalculateClassRetainedSize(
    indicator: ProgressIndicator?
  ) {
    val c = AtomicReference<Long?>(0L)
    dump.index.forEachRecordIndexed(RetainedSizeAccumulator(dump, indicator, c))
  }
}
