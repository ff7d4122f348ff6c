/*
 * Computes each object's shallow size from an object layout, stores it in the dump's index, and
 * sums it per class and overall. Before calculateShallowSize runs, getTotalSize and totalSize
 * report 0. An object whose class is unknown is skipped.
 */
package com.intellij.profiler.ultimate.hprof.impl

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.profiler.ultimate.layout.ObjectLayout
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap

/** Shallow size of each object of the dump by [layout], and their sums per class. */
class ShallowSizeStorage(private val dump: HprofDump, private val layout: ObjectLayout, private val indicator: ProgressIndicator?) {
  private val totals = Long2LongOpenHashMap()
  private val instanceSizes = Long2LongOpenHashMap()
  var totalSize = 0L
    private set

  fun calculateShallowSize() {
    val index = dump.index
    for (i in 0 until index.count) {
      val cls = dump.classes[index.getClassId(i)] ?: continue
      val size = if (cls.isArray) getSizeOfArrayInstance(cls, index.getLength(i)) else getSizeOfObjectInstance(cls)
      index.setShallowSize(i, size)
      totals.addTo(cls.id, size)
      totalSize += size
      // Updates progress every 65536 objects.
      if (indicator != null && (i and 0xFFFF) == 0) indicator.fraction = i.toDouble() / index.count
    }
  }

  fun getTotalSize(classId: Long): Long = totals.get(classId)

  /**
   * Instance size depends only on the field types of the class hierarchy, so it is cached per
   * class id.
   */
  fun getSizeOfObjectInstance(cls: HprofClass): Long = instanceSizes.computeIfAbsent(cls.id) { layout.instanceSize(cls.hierarchyFieldTypes) }

  fun getSizeOfArrayInstance(cls: HprofClass, numberOfElements: Int): Long = layout.arraySize(cls.elementType, numberOfElements)
}
