/*
 * An abstract record instance with named fields, where the lookups scan the fields in order and
 * return the first match or null.
 */
package com.intellij.profiler.ultimate.hprof.api

import com.intellij.diagnostic.hprof.parser.Type
import com.intellij.openapi.util.NlsSafe
import org.jetbrains.annotations.NonNls

abstract class MuiRecord : MuiInstance {
  abstract val fieldCount: Int
  abstract val fields: Array<MuiField>

  open fun getFieldValue(@NonNls fieldName: String) = fields.firstOrNull { it.name == fieldName }?.value

  /**
   * Only OBJECT fields can match, and only when their value is an instance whose id equals the id
   * of reference.
   */
  open fun getValueField(reference: MuiInstance) = fields.firstOrNull { field ->
    if (field.type == Type.OBJECT) (field.value as? MuiInstance)?.id == reference.id
    else false
  }

  @NlsSafe
  abstract fun getStringValue(@NonNls fieldName: String, maxBytes: Int = Int.MAX_VALUE): String?
}
