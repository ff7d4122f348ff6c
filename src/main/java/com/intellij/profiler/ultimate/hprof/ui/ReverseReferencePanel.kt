/*
 * Shows a tree table of objects related to one starting object; each subclass supplies the roots
 * and the childrenOf function given to ObjectTreeTableModel. The panel renders each node as text
 * fragments, sets the REVERSE_VIEW client property, installs the tree actions, opens the first
 * level and registers itself under the parent Disposable. ShortestPaths and Simple mark the view
 * as reverse; Dominators and Retained do not.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.profiler.ultimate.hprof.api.MuiInstance
import com.intellij.profiler.ultimate.hprof.api.MuiSnapshot
import com.intellij.profiler.ultimate.hprof.api.MuiTree
import com.intellij.profiler.ultimate.hprof.api.visitors.MuiVisitorWithComparator
import com.intellij.profiler.ultimate.hprof.comparators.MuiComparators
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.components.JBTreeTable
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.Component
import javax.swing.JTree
import javax.swing.tree.TreeCellRenderer
import javax.swing.tree.TreePath

/** A tree of the objects related to one object (which refer to it, dominate it, ...) with their sizes. */
sealed class ReverseReferencePanel<I : MuiInstance>(
  view: MemoryViewTopLevelComponent,
  protected val snapshot: MuiSnapshot<*, I>,
  roots: List<Any?>,
  parent: Disposable,
  reverse: Boolean,
  childrenOf: (MuiInstance) -> List<Any?>,
) : BorderLayoutPanel(), Disposable {
  val table = JBTreeTable(ObjectTreeTableModel(snapshot, roots, NoInstancesOfClass, childrenOf))

  init {
    table.tree.cellRenderer = Renderer()
    table.tree.putClientProperty(TreeActionProperties.REVERSE_VIEW, reverse)
    table.setColumnProportion(0.15f)
    installActions(table.tree, view, snapshot, TreePathValue)
    addToCenter(table)
    // Opens the model root and then row 0, so the starting object's children show without a click.
    table.tree.expandPath(TreePath(table.model.root))
    // The guard is needed because an empty tree has no row 0; Simple, Dominators and Retained give
    // no roots when the instance is null.
    if (table.tree.rowCount > 0) table.tree.expandRow(0)
    // Ties dispose, which removes every child component, to the parent's lifetime.
    Disposer.register(parent, this)
  }

  override fun dispose() {
    removeAll()
  }

  private inner class Renderer : SimpleColoredComponent(), TreeCellRenderer {
    override fun getTreeCellRendererComponent(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int,
                                              hasFocus: Boolean): Component {
      // One component draws every cell, so the previous row's fragments must be cleared first.
      clear()
      background = if (selected) UIUtil.getTableSelectionBackground(hasFocus) else tree.background
      // Opaque only when selected, so unselected rows let the tree background show through; the
      // selection colour depends on focus.
      isOpaque = selected
      // Nodes may be model wrappers, so the held value is unwrapped before its text is built.
      createTextFragments(value.tryUnwrapOrSelf(), snapshot).forEach { append(it.text, it.attributes) }
      return this
    }
  }

  /** Paths from GC roots to the object, the roots at the leaves. */
  class ShortestPaths<I : MuiInstance>(view: MemoryViewTopLevelComponent, snapshot: MuiSnapshot<*, I>, paths: MuiTree<I>, parent: Disposable)
    : ReverseReferencePanel<I>(view, snapshot, listOf(paths.root()), parent, true, { paths.get(@Suppress("UNCHECKED_CAST") (it as I)) })

  /** Objects that refer to the object, and to them, and so on. */
  class Simple<I : MuiInstance>(view: MemoryViewTopLevelComponent, snapshot: MuiSnapshot<*, I>, instance: MuiInstance?, parent: Disposable)
    : ReverseReferencePanel<I>(view, snapshot, listOfNotNull(instance), parent, true,
                               { snapshot.getReverseReferences(it.id, LIMIT, null).toList() })

  /** The object's dominators up to the top of the dominator tree. */
  class Dominators<I : MuiInstance>(view: MemoryViewTopLevelComponent, snapshot: MuiSnapshot<*, I>, instance: MuiInstance?, parent: Disposable)
    : ReverseReferencePanel<I>(view, snapshot, listOfNotNull(instance), parent, false,
                               { listOfNotNull(snapshot.getDominator(it.id, null)?.let(snapshot::getInstanceById)) })

  /** Objects that the object dominates immediately, biggest first, and theirs. */
  class Retained<I : MuiInstance>(view: MemoryViewTopLevelComponent, snapshot: MuiSnapshot<*, I>, instance: MuiInstance?, parent: Disposable)
    : ReverseReferencePanel<I>(view, snapshot, listOfNotNull(instance), parent, false, {
    // Keeps the LIMIT biggest dominated objects. The reversed comparator orders by retained size
    // descending, with unknown sizes last, and then by shallow size descending. The visitor's heap
    // drops the smallest object once it holds more than LIMIT. For example, 1500 dominated objects
    // give the 1000 biggest.
    val visitor = MuiVisitorWithComparator<MuiInstance>(maxItemCount = LIMIT, comparator = MuiComparators.comparingElements().reversed())
    snapshot.getRetained(it.id, null, visitor)
    // result copies the kept objects sorted by that comparator, so the biggest comes first.
    visitor.result
  })

  /**
   * Caps the children of each node: Simple passes LIMIT to getReverseReferences and Retained keeps
   * at most LIMIT. Dominators gives at most one child anyway.
   */
  private companion object {
    const val LIMIT = 1000
  }
}
