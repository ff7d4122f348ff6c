/*
 * Renders one row of the sunburst's list as the element's short name followed by its size, printed
 * as an allocation size in grayed text.
 */
package com.intellij.profiler.ultimate.hprof.ui.sunburst

import com.intellij.profiler.api.AllocationSizeMetric
import com.intellij.profiler.api.ValueMetricPrinter
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.SimpleTextAttributes
import javax.swing.JList

/** An element of the sunburst's list: its name and size. */
class MyRenderer : ColoredListCellRenderer<SunburstPanelElement>() {
  override fun customizeCellRenderer(list: JList<out SunburstPanelElement>, value: SunburstPanelElement?, index: Int, selected: Boolean,
                                     hasFocus: Boolean) {
    // A null row value leaves the cell empty.
    value ?: return
    // Only row 0 is drawn bold; every other row uses regular text.
    append(value.shortName, if (index == 0) SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES else SimpleTextAttributes.REGULAR_ATTRIBUTES)
    // Two spaces separate the size from the name.
    append("  " + ValueMetricPrinter.Default.print(AllocationSizeMetric, value.size), SimpleTextAttributes.GRAYED_ATTRIBUTES)
  }
}
