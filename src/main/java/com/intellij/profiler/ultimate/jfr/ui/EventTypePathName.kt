/*
 * Turns a tree path into the name of its last node, using the same naming as
 * EventTypeCellRenderer.
 */
package com.intellij.profiler.ultimate.jfr.ui

import javax.swing.tree.TreePath

internal object EventTypePathName : (TreePath) -> String {
  override fun invoke(it: TreePath) = EventTypeCellRenderer.nodeName(it.lastPathComponent)
}
