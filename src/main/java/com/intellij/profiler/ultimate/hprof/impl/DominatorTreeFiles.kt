/*
 * Supplies the dominator tree computation with int arrays stored in files inside the dump's
 * folder, one file per requested array name. When a generator is given, each slot up to the buffer
 * limit is filled with the generator's value for that index before the buffer is returned.
 */
package com.intellij.profiler.ultimate.hprof.impl

import com.intellij.profiler.ultimate.hprof.dom.DominatorTree
import com.intellij.profiler.ultimate.hprof.utils.BBUtils
import com.intellij.profiler.ultimate.hprof.utils.IntList
import java.util.function.IntUnaryOperator

class DominatorTreeFiles(
  graph: HprofGraph,
  private val dump: HprofDump
) : DominatorTree<Int>(graph, graph) {
  override fun alloc(name: String, size: Int, generator: IntUnaryOperator?): IntList {
    val path = dump.folder.resolve("$name.tree")
    val buffer = IntList.FileBuffer(size, path, *BBUtils.REWRITE_TEMP)
    generator?.let { gen ->
      for (i in 0 until buffer.limit()) {
        buffer.put(i, gen.applyAsInt(i))
      }
    }
    return buffer
  }
}
