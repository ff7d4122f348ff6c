/*
 * Predicate that is true only for ObjectViewPanel.MyLink values, false for null.
 */
package com.intellij.profiler.ultimate.hprof.ui

internal object IsLink : (Any?) -> Boolean {
  override fun invoke(it: Any?): Boolean = it is ObjectViewPanel.MyLink
}
