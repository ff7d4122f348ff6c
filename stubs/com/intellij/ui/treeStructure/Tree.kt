// Stand-in for the IntelliJ Platform: Tree (a JTree with an empty text)
package com.intellij.ui.treeStructure

import com.intellij.util.ui.StatusText
import java.awt.Graphics
import javax.swing.JTree
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeModel
import javax.swing.tree.TreeNode

open class Tree @JvmOverloads constructor(model: TreeModel? = DefaultTreeModel(null)) : JTree(model) {
  constructor(root: TreeNode) : this(DefaultTreeModel(root))

  val emptyText: StatusText = object : StatusText(this) {
    override fun isStatusVisible(): Boolean = this@Tree.isEmpty
  }

  /** Whether the tree shows no rows. */
  val isEmpty: Boolean
    get() {
      val m = model ?: return true
      val root = m.root ?: return true
      return !isRootVisible && m.getChildCount(root) == 0
    }

  /** Whether cells too wide for the tree are shown expanded on hover (kept only as a flag here). */
  class ExpandableItemsHandler { var isEnabled = true }
  val expandableItemsHandler = ExpandableItemsHandler()

  fun interface NodeFilter<T> { fun accept(node: T): Boolean }

  /** The last components of the selected paths that are of [nodeType] and accepted by [filter]. */
  fun <T> getSelectedNodes(nodeType: Class<T>, filter: NodeFilter<in T>?): Array<T> {
    val nodes = (selectionPaths ?: emptyArray()).map { it.lastPathComponent }
      .filter { nodeType.isInstance(it) }.map { nodeType.cast(it) }.filter { filter == null || filter.accept(it) }
    @Suppress("UNCHECKED_CAST")
    val array = java.lang.reflect.Array.newInstance(nodeType, nodes.size) as Array<T>
    nodes.forEachIndexed { i, n -> array[i] = n }
    return array
  }

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    emptyText.paint(this, g)
  }
}
