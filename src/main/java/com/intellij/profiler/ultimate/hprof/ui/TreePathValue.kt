/*
 * Returns the last component of a tree path passed through tryUnwrapOrSelf, passing null when the
 * path is null.
 */
package com.intellij.profiler.ultimate.hprof.ui

import javax.swing.tree.TreePath

internal object TreePathValue : (TreePath?) -> Any? {
  override fun invoke(it: TreePath?): Any? = tryUnwrapOrSelf(it?.lastPathComponent)
}
