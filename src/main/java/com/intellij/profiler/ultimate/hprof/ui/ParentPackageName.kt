/*
 * Maps a name to its parent through parentOf; the name must be non-null.
 */
package com.intellij.profiler.ultimate.hprof.ui

internal class ParentPackageName(
  private val rootDisplayName: String
) : (String?) -> String? {
  override fun invoke(name: String?): String? {
    return parentOf(name!!, rootDisplayName)
  }
}
