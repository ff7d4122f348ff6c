// Stand-in for the IntelliJ Platform: TreeUtil (expanding, collapsing, paths at a point)
package com.intellij.util.ui.tree

import javax.swing.JTree
import javax.swing.tree.TreePath

object TreeUtil {
  /** Expands the tree [levels] deep below the root. */
  @JvmStatic fun expand(tree: JTree, levels: Int) {
    val root = tree.model.root ?: return
    fun walk(path: TreePath, depth: Int) {
      if (depth >= levels) return
      tree.expandPath(path)
      val node = path.lastPathComponent
      for (i in 0 until tree.model.getChildCount(node)) walk(path.pathByAddingChild(tree.model.getChild(node, i)), depth + 1)
    }
    walk(TreePath(root), 0)
  }

  @JvmStatic fun expandAll(tree: JTree) {
    var row = 0
    while (row < tree.rowCount) tree.expandRow(row++)
  }

  /** Collapses every row (a root that is not shown stays expanded). */
  @JvmStatic fun collapseAll(tree: JTree, keepSelectionLevel: Int) {
    val minDepth = if (tree.isRootVisible) 1 else 2
    for (row in tree.rowCount - 1 downTo 0) {
      val path = tree.getPathForRow(row)
      if (path.pathCount >= minDepth) tree.collapsePath(path)
    }
  }

  /** The path whose row bounds contain (x, y), not just its row. */
  @JvmStatic fun getPathForLocation(tree: JTree, x: Int, y: Int): TreePath? {
    val path = tree.getClosestPathForLocation(x, y) ?: return null
    val bounds = tree.getPathBounds(path) ?: return null
    return if (y >= bounds.y && y < bounds.y + bounds.height) path else null
  }
}
