/*
 * Returns false for the class column's type and its subclasses, and true for every other column
 * class.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.util.ui.ColumnInfo

internal class SortsDescendingFirst(private val histogramPanel: ClassHistogramPanel<*, *>) : (Class<out ColumnInfo<*, *>>) -> Boolean {
  override fun invoke(it: Class<out ColumnInfo<*, *>>): Boolean = !histogramPanel.classColumn.javaClass.isAssignableFrom(it)
}
