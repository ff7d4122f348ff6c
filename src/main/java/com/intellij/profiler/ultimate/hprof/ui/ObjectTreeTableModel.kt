/*
 * Shows a list of heap values as a tree table with three columns: the value, its shallow size and
 * its retained size. Each row is a Wrapper. Its children are worked out once by children and
 * cached on the wrapper, so getChild, getChildCount and getIndexOfChild all read the same list.
 * The top-level list can be changed: addAll and removeLastIf edit it and then tell every
 * registered listener that the whole structure under the hidden root changed. Fields and values
 * are first reduced to the instance they hold by instanceOf, and sizes and children are then
 * looked up on that instance.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.hprof.api.MuiArray
import com.intellij.profiler.ultimate.hprof.api.MuiField
import com.intellij.profiler.ultimate.hprof.api.MuiInstance
import com.intellij.profiler.ultimate.hprof.api.MuiPage
import com.intellij.profiler.ultimate.hprof.api.MuiRecord
import com.intellij.profiler.ultimate.hprof.api.MuiSnapshot
import com.intellij.profiler.ultimate.hprof.api.MuiType
import com.intellij.profiler.ultimate.hprof.api.MuiValue
import com.intellij.profiler.ultimate.hprof.api.collectArrayValues
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.ui.treeStructure.treetable.TreeTableModel
import javax.swing.JTree
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.tree.TreePath

/**
 * Objects as a tree with their shallow and retained sizes: an object's children are its fields (array values), a class's
 * are [classToObject], a page's are its values; [childrenOf] replaces that for objects when given.
 */
class ObjectTreeTableModel(
  private val snapshot: MuiSnapshot<*, *>,
  objects: List<*>,
  private val classToObject: (MuiType) -> List<MuiInstance>,
  private val childrenOf: ((MuiInstance) -> List<Any?>)? = null,
) : TreeTableModel {
  /** A node of the tree; values may repeat in a tree, nodes do not. */
  class Wrapper(val value: Any?) {
    /**
     * Null until children is first asked for this node; the root's list is set at construction
     * instead.
     */
    internal var children: List<Wrapper>? = null
    override fun toString() = value.toString()
  }

  /**
   * The root holds null and is never a leaf; its children list is the same object as objects, so
   * edits to objects show in the tree without copying.
   */
  private val root = Wrapper(null)
  private val listeners = ArrayList<TreeModelListener>()
  val objects: MutableList<Wrapper> = objects.mapTo(ArrayList()) { Wrapper(it) }
  val size: Int get() = objects.size

  init {
    root.children = this.objects
  }

  /**
   * Each value gets a new Wrapper, so adding a value already in the list makes a second, distinct
   * row.
   */
  fun addAll(list: List<Any>) {
    list.mapTo(objects) { Wrapper(it) }
    changed()
  }

  /**
   * Removes the last top-level row only when predicate accepts its value; on an empty list nothing
   * happens and no event is fired.
   */
  fun removeLastIf(predicate: (Any?) -> Boolean) {
    if (objects.isNotEmpty() && predicate(objects.last().value)) {
      objects.removeAt(objects.size - 1)
      changed()
    }
  }

  /**
   * The event names only the root path, so listeners rebuild the whole tree rather than single
   * rows.
   */
  private fun changed() {
    val event = TreeModelEvent(this, TreePath(root))
    listeners.forEach { it.treeStructureChanged(event) }
  }

  /**
   * Gives null for instances with a negative id, so such values get neither children nor sizes.
   */
  private fun instanceOf(value: Any?): MuiInstance? = when (value) {
    is MuiInstance -> value
    is MuiField -> value.value as? MuiInstance
    is MuiValue<*> -> value.value as? MuiInstance
    else -> null
  }?.takeIf { it.id >= 0 }

  /**
   * The order of the branches matters: classes and pages are handled before instances, and
   * childrenOf, when given, replaces the fields of records and the values of arrays.
   */
  private fun children(node: Any?): List<Wrapper> {
    val wrapper = node as Wrapper
    wrapper.children?.let { return it }
    val value = wrapper.value
    val instance = instanceOf(value)
    val children: List<Any?> = when {
      value is MuiType -> classToObject(value)
      value is MuiPage -> value.data.toList()
      instance != null && childrenOf != null -> childrenOf.invoke(instance)
      instance is MuiRecord -> instance.fields.toList()
      instance is MuiArray -> snapshot.collectArrayValues(instance, 100).toList()
      else -> emptyList()
    }
    // The wrappers are cached because Wrapper has no equals, so indexOf matches by identity; a
    // freshly built list would never contain a child handed out earlier.
    return children.map { Wrapper(it) }.also { wrapper.children = it }
  }

  override fun getRoot(): Any = root
  override fun getChild(parent: Any?, index: Int): Any = children(parent)[index]
  override fun getChildCount(parent: Any?): Int = children(parent).size
  /**
   * Follows the branches of children without building them, so asking whether a row can expand
   * stays cheap; a record with no fields is still not a leaf and simply expands to nothing.
   */
  override fun isLeaf(node: Any?): Boolean {
    val value = (node as Wrapper).value
    return node !== root && value !is MuiType && value !is MuiPage &&
           (instanceOf(value).let { it == null || childrenOf == null && it !is MuiRecord && it !is MuiArray })
  }
  override fun getIndexOfChild(parent: Any?, child: Any?): Int = children(parent).indexOf(child)
  override fun valueForPathChanged(path: TreePath?, newValue: Any?) = Unit
  override fun addTreeModelListener(l: TreeModelListener) {
    listeners += l
  }
  override fun removeTreeModelListener(l: TreeModelListener) {
    listeners -= l
  }

  override fun getColumnCount(): Int = 3
  override fun getColumnName(column: Int): String = when (column) {
    0 -> profilerMessage("hprof.object.view.column.object")
    1 -> profilerMessage("hprof.object.view.column.shallow")
    else -> profilerMessage("hprof.object.view.column.retained")
  }
  /**
   * Column 0 reports TreeTableModel's class, which tree tables use to mark the tree column; the
   * size columns hold primitive longs.
   */
  override fun getColumnClass(column: Int): Class<*> = if (column == 0) TreeTableModel::class.java else Long::class.javaPrimitiveType!!

  /** Sizes of objects and classes; -1 when not known yet. */
  override fun getValueAt(node: Any?, column: Int): Any? {
    // Example: a MuiType gives totalSize in column 1 and retainedSize, or -1, in column 2; a field
    // holding a primitive has no instance, so both of its size cells are null.
    val value = (node as? Wrapper)?.value
    if (column == 0) return value
    if (value is MuiType) return if (column == 1) value.totalSize else value.retainedSize ?: -1L
    val instance = instanceOf(value) ?: return null
    return if (column == 1) instance.instanceSize else instance.retainedSize ?: -1L
  }
  override fun isCellEditable(node: Any?, column: Int): Boolean = false
  override fun setValueAt(aValue: Any?, node: Any?, column: Int) = Unit
  override fun setTree(tree: JTree?) = Unit
}
