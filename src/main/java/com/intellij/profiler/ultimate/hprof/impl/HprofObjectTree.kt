/*
 * Exposes a tree of HprofObjects whose children come from a map keyed by remapped object index.
 * Negative child entries become truncation stubs, and indices that resolve to no object are
 * skipped.
 */
package com.intellij.profiler.ultimate.hprof.impl

import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.hprof.api.MuiTree
import it.unimi.dsi.fastutil.ints.Int2ObjectMap
import it.unimi.dsi.fastutil.ints.IntSet

internal class HprofObjectTree(val dump: HprofDump, val root: HprofObject, val map: Int2ObjectMap<IntSet>)
  : MuiTree<HprofObject> {
  override fun root(): HprofObject = root

  /**
   * An object whose index has no entry in the map has no children, so an empty list is returned.
   */
  override fun get(instance: HprofObject): List<HprofObject> {
    val objectIndex = dump.index.getRemapId(instance.id)
    return map.get(objectIndex)?.toList()?.mapNotNull {
      when {
        it < 0 -> {
          HprofObject.createStub(0, profilerMessage("hprof.stub.shortest.paths.truncated"))
        }
        else -> {
          dump.index.getObjectByIndex(it)?: return@mapNotNull null
        }
      }
    } ?: emptyList()
  }

}
