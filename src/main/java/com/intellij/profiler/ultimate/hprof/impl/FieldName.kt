/*
 * Function object mapping an HprofField to its name.
 */
package com.intellij.profiler.ultimate.hprof.impl

internal object FieldName : (HprofField) -> String {
  override fun invoke(field: HprofField) = field.name
}
