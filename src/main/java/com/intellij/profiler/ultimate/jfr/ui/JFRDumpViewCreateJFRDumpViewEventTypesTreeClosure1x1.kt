package com.intellij.profiler.ultimate.jfr.ui

import javax.swing.tree.TreePath

internal object JFRDumpViewCreateJFRDumpViewEventTypesTreeClosure1x1 : (TreePath) -> String {
  override fun invoke(it: TreePath) = EventTypeCellRenderer.nodeName(it.lastPathComponent)
}
