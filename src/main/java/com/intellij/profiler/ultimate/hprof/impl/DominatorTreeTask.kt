/*
 * Builds the per-instance dominator array for a heap dump and publishes it as dump.dom. calculate
 * first computes the adjacency lists. If the dominator file does not exist yet, it builds a graph
 * from remapped root ids and the outbound and inbound lists, runs the dominator computation and
 * writes the result into that file; an existing file is opened and reused as is. abort deletes the
 * file, and dispose closes the adjacency lists while holding the lock.
 */
package com.intellij.profiler.ultimate.hprof.impl

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.hprof.utils.IntList
import com.intellij.util.io.delete
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.locks.ReentrantLock

class DominatorTreeTask(
  private val dump: HprofDump,
  lock: ReentrantLock
) : HprofTask(lock) {
  override fun abort(exception: Exception) {
    try {
      dump.domFile.delete()
    } catch (ignored: IOException) {
    }
  }

  override fun calculate(indicator: ProgressIndicator?) {
    dump.doComputeAdjacencyLists(indicator)

    val boundsTime = System.currentTimeMillis()

    val file = dump.domFile
    val isReadOnly = Files.exists(file)
    val localResult = IntList.FileBuffer(dump.totalInstances.toInt(), file)
    if (!isReadOnly) {
      indicator?.text = profilerMessage("hprof.status.compute.dominators")
      val graph = HprofGraph(
        dump.allRoots.map { dump.index.getRemapId(it) }.toSet(),
        dump.totalInstances.toInt(),
        AdjacentNodes(dump.outbounds),
        AdjacentNodes(dump.inbounds)
      )
      val dominatorTree = DominatorTreeFiles(graph, dump)
      dominatorTree.compute(indicator)

      HprofDump.LOG.info("Dominator tree calculation: " + (System.currentTimeMillis() - boundsTime) + " ms")

      indicator?.text = profilerMessage("hprof.status.save.dominators")
      dominatorTree.forEachRaw { index, domIndex ->
        indicator?.fraction = index.toDouble() / dump.totalInstances
        // Raw tree indices are one higher than instance indices, so raw index 0 is skipped and a
        // raw dominator below 1 is stored as -1, meaning no dominator; for example, raw pair (5,
        // 3) puts 2 into slot 4.
        if (index > 0) {
          if (domIndex < 1) {
            localResult.put(index - 1, -1)
          }
          else {
            localResult.put(index - 1, domIndex - 1)
          }
        }
      }
    }
    dump.dom = localResult
  }

  override fun dispose() {
    runUnderLock {
      // the adjacency lists are closed only if they have been computed
      try {
        dump.inbounds.close()
      } catch (ignored: UninitializedPropertyAccessException) {
      }
      try {
        dump.outbounds.close()
      } catch (ignored: UninitializedPropertyAccessException) {
      }
    }
  }
}
