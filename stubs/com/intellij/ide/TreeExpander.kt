// Stand-in for the IntelliJ Platform: TreeExpander and DefaultTreeExpander (expand/collapse all of a tree)
package com.intellij.ide

import com.intellij.util.ui.tree.TreeUtil
import java.util.function.Supplier
import javax.swing.JTree

interface TreeExpander {
  fun expandAll()
  fun canExpand(): Boolean
  fun collapseAll()
  fun canCollapse(): Boolean
  fun isExpandAllVisible(): Boolean = true
  fun isCollapseAllVisible(): Boolean = true
}

open class DefaultTreeExpander(private val supplier: Supplier<out JTree?>) : TreeExpander {
  constructor(tree: JTree) : this(Supplier { tree })

  private val tree: JTree? get() = supplier.get()

  override fun canExpand(): Boolean = tree?.isShowing == true
  override fun canCollapse(): Boolean = tree?.isShowing == true
  override fun expandAll() { tree?.let { TreeUtil.expandAll(it) } }
  override fun collapseAll() { tree?.let { collapseAll(it, 1) } }

  protected open fun collapseAll(tree: JTree, keepSelectionLevel: Int) = TreeUtil.collapseAll(tree, keepSelectionLevel)
}
