/*
 * Builds a sunburst chart of what the owner's selected object retains. It collects retained
 * instances under a cancelable determinate progress, ordered by descending retained size, then
 * appends the selected instance itself to serve as the root. When the chart is computed, each
 * other instance is attached to its dominator to form the tree, and children are sorted largest
 * first. The chart's popup menu lets any instance open in a new ObjectViewPanel tab of the same
 * view.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.Disposer
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.hprof.api.MuiInstance
import com.intellij.profiler.ultimate.hprof.api.MuiSnapshot
import com.intellij.profiler.ultimate.hprof.api.MuiType
import com.intellij.profiler.ultimate.hprof.api.visitors.MuiVisitorWithComparator
import com.intellij.profiler.ultimate.hprof.ui.sunburst.ElementSizeComparator
import com.intellij.profiler.ultimate.hprof.ui.sunburst.SunburstPanel
import com.intellij.profiler.ultimate.hprof.ui.sunburst.SunburstPanelElement
import com.intellij.profiler.ultimate.hprof.ui.sunburst.SunburstPanelModel

internal class RetainedObjectsSunburstLoader(val owner: ObjectViewPanel<*, *>) : (ProgressIndicator) -> SunburstPanel<*, *> {
  override fun invoke(indicator: ProgressIndicator): SunburstPanel<*, *> {
    // A selection is required; without one the loader fails immediately.
    val instance = owner.selectedValue ?: error("selected null value")
    val selected = instance.id
    val comparator = compareBy<MuiInstance> { it.retainedSize }.reversed()
    // The visitor is given a limit of 100_000 items and the descending retained-size order.
    val visitor = MuiVisitorWithComparator<MuiInstance>(maxItemCount = 100_000, comparator = comparator)
    indicator.isIndeterminate = false
    owner.snapshot.getFlatRetained(selected, OnePercentProgressIndicator(indicator) { progress, _ ->
      if (Disposer.isDisposed(owner)) throw ProcessCanceledException()
      progress.checkCanceled()
    }, visitor)
    // The cast requires the visitor result to be a mutable list; the selected instance is appended
    // so the map below contains the root.
    val objects = visitor.result as MutableList<MuiInstance>
    objects += owner.snapshot.getInstanceById(selected)
               ?: error("Cannot get object with id $selected from the snapshot")
    val panel = object : SunburstPanel<MuiType, MuiInstance>(owner.project) {
      override fun doCalculate(dump: MuiSnapshot<MuiType, MuiInstance>): SunburstPanelModel {
        // Keyed by instance id; if an id appears twice, associateBy keeps the last element.
        val map = objects.map(::RetainedObject).associateBy { it.instance.id }
        map.forEach {
          (key, value) ->
          if (selected != key) {
            // Every non-root instance needs a dominator; a null dominator throws here, and a
            // dominator missing from the collected set errors on the next line.
            val dominatorId = owner.snapshot.getDominator(key, null)!!
            val parent = map[dominatorId] ?: error("Cannot find object with id $dominatorId")
            value.parent = parent
            parent.children.add(value)
          }
        }
        // Orders each node's children from largest to smallest element size.
        val comparator = ElementSizeComparator<RetainedObject>().reversed()
        for (element in map.values) {
          element.children.sortWith(comparator)
        }
        // The selected instance is the root, because it is the only entry not attached to a
        // parent.
        return SunburstPanelModel(map[selected])
      }

      override fun createPopupActions(element: SunburstPanelElement): List<AnAction> {
        if (element !is RetainedObject) {
          return super.createPopupActions(element)
        }
        return listOf(DumbAwareAction.create(profilerMessage("hprof.action.open.new.tab")) {
          val instance = element.instance
          val shortName: String = instance.type.shortName
          // The tab name is the short type name plus the id in hex, for example id 255 gives
          // "0xff".
          val address: String = java.lang.String.format("0x%x", instance.id)
          val tabName = shortName + ' ' + address
          owner.view.addTab(
            ObjectViewPanel(project, owner.view, tabName, listOf(instance), owner.snapshot)
          )
        })
      }
    }
    panel.updateDiagram(owner.snapshot)
    return panel
  }
}
