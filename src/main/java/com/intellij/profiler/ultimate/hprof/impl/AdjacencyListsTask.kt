/*
 * Builds outgoing and incoming reference lists for every instance in the dump, or reloads them
 * from files a previous run left in the dump folder. The first pass visits the heap once, writes
 * each parent-child pair to a temporary edges file and counts each node's out- and in-degree. The
 * second pass builds both multimaps from those counts, replays the edges file into them and
 * deletes it. The dump's outbounds and inbounds are assigned only once both multimaps are
 * complete.
 */
package com.intellij.profiler.ultimate.hprof.impl

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.profiler.ultimate.hprof.ui.ProgressBarWatcherVisitor
import com.intellij.profiler.ultimate.hprof.utils.BBUtils
import com.intellij.profiler.ultimate.hprof.utils.IntList
import com.intellij.profiler.ultimate.hprof.utils.IntMultimap
import com.intellij.profiler.ultimate.hprof.utils.ReadOnceFile
import com.intellij.profiler.ultimate.hprof.utils.WriteOnceFile
import com.intellij.profiler.ultimate.hprof.visitors.ReferenceVisitor
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.util.io.delete
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.locks.ReentrantLock
import java.util.function.Function

class AdjacencyListsTask(private val dump: HprofDump, lock: ReentrantLock) : HprofTask(lock) {
  /**
   * Deletes every file in the dump folder whose name starts with "graph.", ignoring files that
   * fail to delete, so a later calculate does not find leftover head files and reload partial
   * results.
   */
  override fun abort(exception: Exception) {
    Files.newDirectoryStream(dump.folder).use { stream ->
      for (path in stream) {
        if (path.fileName.toString().startsWith("graph.")) {
          try {
            path.delete()
          }
          catch (ignore: IOException) {
          }
        }
      }
    }
  }

  override fun calculate(indicator: ProgressIndicator?) {
    val direct = Function { it: String ->
      dump.folder.resolve("graph.direct.$it")
    }
    val reverse = Function { it: String ->
      dump.folder.resolve("graph.reverse.$it")
    }
    // Cached results are reused only when both head files exist; otherwise everything is rebuilt
    // from the heap.
    if (Files.exists(direct.apply("head")) && Files.exists(reverse.apply("head"))) {
      dump.outbounds = IntMultimap(dump.totalInstances.toInt(), direct)
      dump.inbounds = IntMultimap(dump.totalInstances.toInt(), reverse)
      return
    }
    indicator?.text = profilerMessage("hprof.status.reverse")
    indicator?.isIndeterminate = false

    val start = System.currentTimeMillis()

    val edgesFile = dump.folder.resolve("graph.edges")
    val inboundsFiles = dump.folder.resolve("graph.inbounds")
    val outboundsFiles = dump.folder.resolve("graph.outbounds")
    // Degree counters are indexed by remapped instance id, one slot per instance.
    val inboundsCount = IntList.FileBuffer(dump.totalInstances.toInt(), inboundsFiles, *BBUtils.REWRITE_TEMP)
    val outboundsCount = IntList.FileBuffer(dump.totalInstances.toInt(), outboundsFiles, *BBUtils.REWRITE_TEMP)
    WriteOnceFile(edgesFile).use { writer ->
      dump.accept(
        "Collect references and count",
        ReferenceVisitor(dump.classes, {
          // Maps a raw object id to the dense index used by the counters and multimaps.
          dump.index.getRemapId(it)
        }, { parId, childId ->
          writer.putInt(parId)
          writer.putInt(childId)
          // Read-then-write increment; each edge raises its parent's out-degree and its child's
          // in-degree by one.
          outboundsCount.put(parId, outboundsCount.get(parId) + 1)
          inboundsCount.put(childId, inboundsCount.get(childId) + 1)
        }),
        *if (indicator != null) arrayOf(
          ProgressBarWatcherVisitor(dump.path, indicator, 2)) else emptyArray()
      )
    }

    // Each edge is stored as two 4-byte ints, so an 80-byte file holds 80 / 4 / 2 = 10 edges.
    val edgesCount = (Files.size(edgesFile)) / Integer.BYTES.toLong() / 2

    // Needs the total edge count and each node's final degree, so the counting pass must finish
    // before either multimap is built.
    val outbounds = IntMultimap(
      dump.totalInstances.toInt(),
      edgesCount, { i -> outboundsCount.get(i) }, direct
    )

    val inbounds = IntMultimap(
      dump.totalInstances.toInt(),
      edgesCount, { i -> inboundsCount.get(i) }, reverse
    )

    ReadOnceFile(edgesFile).use { reader: ReadOnceFile ->
      var c = edgesCount
      // Pairs are read back in the same parent-then-child order the writer used.
      while (reader.remaining() > 0) {
        // The progress counter starts at edgesCount rather than zero.
        indicator?.let { dump.update(it, c++, edgesCount, 2) }
        val parId = reader.int
        val childId = reader.int
        outbounds.add(parId, childId)
        inbounds.add(childId, parId)
      }
    }


    edgesFile.delete()

    val stop = System.currentTimeMillis()
    HprofDump.LOG.info("Total time to collect adjacency list is ${stop - start} ms")
    dump.outbounds = outbounds
    dump.inbounds = inbounds
  }


}
