// Stand-in for the IntelliJ Platform: BaseTreeModel (a tree model built from getChildren) and DefaultTreeUI
package com.intellij.ui.tree

import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath

abstract class BaseTreeModel<T> : TreeModel {
  private val listeners = java.util.concurrent.CopyOnWriteArrayList<TreeModelListener>()

  abstract fun getChildren(parent: Any?): List<T>

  override fun getChild(parent: Any?, index: Int): Any? = getChildren(parent).getOrNull(index)
  override fun getChildCount(parent: Any?): Int = getChildren(parent).size
  override fun isLeaf(node: Any?): Boolean = getChildCount(node) == 0
  override fun getIndexOfChild(parent: Any?, child: Any?): Int = getChildren(parent).indexOf(child)
  override fun valueForPathChanged(path: TreePath?, newValue: Any?) = Unit
  override fun addTreeModelListener(l: TreeModelListener) { listeners += l }
  override fun removeTreeModelListener(l: TreeModelListener) { listeners -= l }

  protected fun treeNodesChanged(path: TreePath?, indices: IntArray?, children: Array<out Any>?) =
    TreeModelEvent(this, path, indices, children).let { e -> listeners.forEach { it.treeNodesChanged(e) } }
  protected fun treeNodesInserted(path: TreePath?, indices: IntArray?, children: Array<out Any>?) =
    TreeModelEvent(this, path, indices, children).let { e -> listeners.forEach { it.treeNodesInserted(e) } }
  protected fun treeNodesRemoved(path: TreePath?, indices: IntArray?, children: Array<out Any>?) =
    TreeModelEvent(this, path, indices, children).let { e -> listeners.forEach { it.treeNodesRemoved(e) } }
  protected fun treeStructureChanged(path: TreePath?, indices: IntArray?, children: Array<out Any>?) =
    TreeModelEvent(this, path, indices, children).let { e -> listeners.forEach { it.treeStructureChanged(e) } }
}
