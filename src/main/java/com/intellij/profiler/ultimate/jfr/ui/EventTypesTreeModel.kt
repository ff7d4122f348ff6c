/*
 * Serves the folder tree built by StreamModel to a Swing JTree without copying it: children are
 * read straight from each folder's list, and event types are the only leaves. The tree is fixed
 * once built, so edits are ignored, listeners are not kept and no change events are sent.
 */
package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.profiler.ultimate.jfr.jmc.EventTypeFolderNode
import com.intellij.profiler.ultimate.jfr.jmc.EventTypeNode
import javax.swing.event.TreeModelListener
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath

/** The tree of a recording's event types: folders by category, event types as leaves. */
class EventTypesTreeModel(private val root: EventTypeFolderNode) : TreeModel {
  override fun getRoot(): Any = root
  /**
   * Casts without checking, so it may only be asked about folders; JTree asks for children only of
   * non-leaves.
   */
  override fun getChild(parent: Any?, index: Int): Any = (parent as EventTypeFolderNode).children[index]
  /**
   * Anything that is not a folder, an event type or null included, has no children.
   */
  override fun getChildCount(parent: Any?): Int = (parent as? EventTypeFolderNode)?.children?.size ?: 0
  override fun isLeaf(node: Any?): Boolean = node is EventTypeNode
  /**
   * indexOf uses equals, which neither node class overrides, so this finds the same instance;
   * unknown parents or children give -1.
   */
  override fun getIndexOfChild(parent: Any?, child: Any?): Int = (parent as? EventTypeFolderNode)?.children?.indexOf(child) ?: -1
  override fun valueForPathChanged(path: TreePath?, newValue: Any?) = Unit
  override fun addTreeModelListener(l: TreeModelListener?) = Unit
  override fun removeTreeModelListener(l: TreeModelListener?) = Unit

  /** The event types in [node] and below. */
  fun getLeafs(node: Any): List<EventTypeNode> = when (node) {
    is EventTypeNode -> listOf(node)
    is EventTypeFolderNode -> node.children.flatMap(::getLeafs)
    else -> emptyList()
  }
}
