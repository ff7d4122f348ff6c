/*
 * Builds a sunburst tree from the snapshot's types, grouping them by dotted name prefix under a
 * root called All. The first pass creates an element per type and adds each type's total size
 * along its chain of enclosing packages. The second pass links every element to its parent, trims
 * its label and inserts it among the parent's children, which stay sorted by size, largest first.
 * An assertion then checks the root total against the sum of all type sizes.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.hprof.api.MuiInstance
import com.intellij.profiler.ultimate.hprof.api.MuiSnapshot
import com.intellij.profiler.ultimate.hprof.api.MuiType
import com.intellij.profiler.ultimate.hprof.ui.sunburst.SunburstPanelElement
import com.intellij.profiler.ultimate.hprof.ui.sunburst.SunburstPanelModel
import com.intellij.ui.JBColor
import com.intellij.util.containers.JBIterable
import com.intellij.util.ui.UIUtil
import java.util.Collections

internal object PackageSunburstModel : (MuiSnapshot<MuiType, MuiInstance>) -> SunburstPanelModel {
  override fun invoke(dump: MuiSnapshot<MuiType, MuiInstance>): SunburstPanelModel {
    val rootDisplayName = "All"
    val root = SunburstPanelElement(rootDisplayName, JBColor.lazy { UIUtil.getEditorPaneBackground() ?: UIUtil.getPanelBackground() })
    val elementsMap = mutableMapOf<String, SunburstPanelElement>()
    elementsMap[rootDisplayName] = root
    var totalSizeCheck = 0L
    dump.forEachType { type ->
      val name = type.name ?: "unknown"
      val totalSize = type.totalSize
      totalSizeCheck += totalSize
      // Creating the type's element here first means the package factory in the loop below never
      // replaces it, since computeIfAbsent keeps existing entries.
      elementsMap.computeIfAbsent(name, ClassElementFactory(name))

      // the type's own element and every enclosing package up to the root accumulate its size
      for (parentName in JBIterable.generate(name, ParentPackageName(rootDisplayName))) {
        val parent = elementsMap.computeIfAbsent(parentName, PackageElementFactory(name))
        parent.size += totalSize
      }
      true
    }
    val orderedBySizeComparator = Comparator.comparingLong<SunburstPanelElement> { it.size }.reversed()
    elementsMap.values.forEach {
      // Only the root has no parent and is skipped.
      val parentName = parentOf(it.displayName, rootDisplayName) ?: return@forEach
      // Relies on the first pass having created every ancestor; a missing one fails the build.
      val parent = elementsMap[parentName] ?: error("cannot find parent for ${it.displayName}")
      it.parent = parent
      // Drops the parent prefix and its dot, e.g. java.util.List under java.util becomes List;
      // children of the root keep their full name.
      if (parent.displayName.length < it.displayName.length && it.displayName.startsWith(parent.displayName)) {
        it.shortName = it.displayName.substring(parent.displayName.length + 1)
      }
      // Reversed comparator keeps children largest first; a negative result encodes the insertion
      // point, e.g. inserting 20 into sizes 50, 30, 10 returns -3, giving index 2.
      var index = Collections.binarySearch(parent.children, it, orderedBySizeComparator)
      if (index < 0) {
        index = -index - 1
      }
      parent.children.add(index, it)
    }

    assert(totalSizeCheck == root.size) { "Bad size: ${root.size} != $totalSizeCheck (expected)" }
    return SunburstPanelModel(root)
  }

  /**
   * Examples: java.util.List gives java.util, a name with no delimiter gives the root name, and
   * the root name itself gives null.
   */
  internal fun parentOf(name: String, rootDisplayName: String, delimiter: String = "."): String? {
    if (name == rootDisplayName) {
      return null
    }
    val index = name.lastIndexOf(delimiter)
    if (index < 0) {
      return rootDisplayName
    }
    else {
      return name.substring(0, index)
    }
  }
}
