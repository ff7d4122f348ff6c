/*
 * Defines a table column whose cell value is the class itself, sorted by a ClassNameComparator
 * built from the panel's class-to-string converter.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.hprof.api.MuiInstance
import com.intellij.profiler.ultimate.hprof.api.MuiType
import com.intellij.util.ui.ColumnInfo

import java.util.Comparator

internal class ClassNameColumn<T : MuiType, I : MuiInstance>(
  private val panel: ClassHistogramPanel<T, I>,
  name: String
) : ColumnInfo<MuiType, MuiType>(name) {
  override fun valueOf(item: MuiType): MuiType = item
  override fun getColumnClass(): Class<*> {
    return MuiType::class.java
  }

  override fun getComparator(): Comparator<MuiType> {
    // The converter is read from the panel each time a comparator is requested, so sorting follows
    // its current value.
    val convertor = panel.hprofClassToStringConvertor
    return ClassNameComparator<MuiType>(convertor)
  }
}
