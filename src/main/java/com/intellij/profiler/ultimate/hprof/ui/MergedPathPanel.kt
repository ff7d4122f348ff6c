package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.hprof.api.MuiInstance
import com.intellij.profiler.ultimate.hprof.api.MuiSnapshot
import com.intellij.profiler.ultimate.hprof.api.MuiType
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.components.BorderLayoutPanel
import it.unimi.dsi.fastutil.longs.LongArrayList
import it.unimi.dsi.fastutil.longs.LongOpenHashSet
import javax.swing.event.TreeModelListener
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath

/**
 * Paths to the objects of a class merged by class: under the class, the classes of the objects that refer to them,
 * with how many objects there are, and under those the classes that refer to these, and so on.
 */
class MergedPathPanel(private val snapshot: MuiSnapshot<*, *>, type: MuiType, objects: LongArrayList) : BorderLayoutPanel() {
  private class Node(val type: MuiType, val ids: LongArray, val seen: Set<Long>) {
    var children: List<Node>? = null
    override fun toString() = profilerMessage("hprof.merged.paths.node", type.name.orEmpty(), ids.size)
  }

  private val rootNode = Node(type, objects.toLongArray(), emptySet())

  init {
    children(rootNode)
    val tree = Tree(object : TreeModel {
      override fun getRoot(): Any = rootNode
      override fun getChild(parent: Any?, index: Int): Any = children(parent as Node)[index]
      override fun getChildCount(parent: Any?): Int = children(parent as Node).size
      override fun isLeaf(node: Any?): Boolean = false
      override fun getIndexOfChild(parent: Any?, child: Any?): Int = children(parent as Node).indexOf(child)
      override fun valueForPathChanged(path: TreePath?, newValue: Any?) = Unit
      override fun addTreeModelListener(l: TreeModelListener?) = Unit
      override fun removeTreeModelListener(l: TreeModelListener?) = Unit
    })
    addToCenter(ScrollPaneFactory.createScrollPane(tree))
  }

  /** Groups the referrers of (at most [MAX_OBJECTS] of) the node's objects by class, skipping objects already on the path. */
  private fun children(node: Node): List<Node> {
    node.children?.let { return it }
    val ids = node.ids.take(MAX_OBJECTS)
    val seen = node.seen + ids
    val byType = LinkedHashMap<MuiType, LongOpenHashSet>()
    for (id in ids) {
      for (element in snapshot.getReverseReferences(id, -1, null)) {
        val referrer = element as? MuiInstance ?: continue
        if (referrer.id < 0 || referrer.id in seen) continue
        byType.getOrPut(referrer.type) { LongOpenHashSet() }.add(referrer.id)
      }
    }
    return byType.map { (t, ids) -> Node(t, ids.toLongArray(), seen) }.sortedByDescending { it.ids.size }.also { node.children = it }
  }

  private companion object {
    const val MAX_OBJECTS = 10_000
  }
}
