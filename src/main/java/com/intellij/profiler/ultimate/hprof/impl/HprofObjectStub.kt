/*
 * Placeholder HprofObject with fixed empty values, carrying only a display name and element count.
 */
package com.intellij.profiler.ultimate.hprof.impl

class HprofObjectStub internal constructor(override val elementCount: Int, override val prettyName: String) : HprofObject {
  override val id = -1L
  override val classId = -1L
  override val shallowSize = 0L
  override val offset = -1L
  /**
   * A stub has no backing dump, so reading this property throws.
   */
  override val snapshot: HprofDump
    get() = throw UnsupportedOperationException("Snapshot is not accessible from stub element")
  override val retainedSize = 0L
}
