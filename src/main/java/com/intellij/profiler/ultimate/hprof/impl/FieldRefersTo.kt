/*
 * True only for fields holding an HprofRecord whose id is referenceId.
 */
package com.intellij.profiler.ultimate.hprof.impl

internal class FieldRefersTo(val referenceId: Long) : (HprofField) -> Boolean {
  override fun invoke(field: HprofField) = (field.value as? HprofRecord)?.id == referenceId
}
