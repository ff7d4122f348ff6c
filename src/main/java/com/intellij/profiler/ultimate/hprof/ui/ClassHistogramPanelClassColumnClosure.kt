package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.hprof.api.MuiType
import com.intellij.util.ui.ColumnInfo

import java.util.Comparator

class ClassHistogramPanelClassColumnClosure(
  private val panel: ClassHistogramPanel,
  name: String
) : ColumnInfo<MuiType, MuiType>(name) {
  override fun valueOf(item: MuiType): MuiType = item
  override fun getColumnClass(): Class<*> {
    return MuiType::class.java
  }

  override fun getComparator(): Comparator<MuiType> {
    val convertor = panel.hprofClassToStringConvertor
    return ClassHistogramPanelClassColumnGetComparatorInlinedCompareByClosure1x1<MuiType>(convertor)
  }
}
