/*
 * Compares classes by the strings the convertor makes of them; compareValues puts null strings
 * before any other string.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.hprof.api.MuiType
import com.intellij.util.containers.Convertor

/** Orders classes by their names. */
class ClassNameComparator<T>(private val convertor: Convertor<MuiType, String>)
  : Comparator<MuiType> {
  override fun compare(a: MuiType, b: MuiType): Int = compareValues(convertor.convert(a), convertor.convert(b))
}
