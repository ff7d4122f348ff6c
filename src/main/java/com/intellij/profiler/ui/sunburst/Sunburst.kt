// Plain stand-in for the heavy sunburst chart view: shows its data as a tree rooted at the centre element.
package com.intellij.profiler.ui.sunburst

import java.awt.BorderLayout
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.event.TreeModelListener
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath

/** The tree a sunburst shows. */
interface SunburstModel<T> {
  val root: T?
  fun getChildCount(parent: T): Int
  fun getChild(parent: T, index: Int): T
}

/**
 * Displays the model as a JTree rooted at [center]. Mouse events on the tree are converted into
 * this panel's coordinates, fed to the hover and select listeners, and then re-dispatched on the
 * panel, so listeners added to the panel itself also see them.
 */
class Sunburst<T : Any> : JPanel(BorderLayout()) {
  /** A ring section of the chart, showing [content]. */
  class Section<T>(val content: T)

  var thickness: Double = 20.0
  var hovered: Section<T>? = null
  /**
   * The default model has a null root and no children. Setting a new model moves [center] to the
   * new root, and that rebuilds the tree.
   */
  var model: SunburstModel<T> = object : SunburstModel<T> {
    override val root: T? get() = null
    override fun getChildCount(parent: T) = 0
    override fun getChild(parent: T, index: Int): T = throw IndexOutOfBoundsException()
  }
    set(value) {
      field = value
      center = value.root
    }
  /**
   * Each assignment gives the JTree a fresh adapter model, which makes it reload from [center]
   * even if the value is unchanged.
   */
  var center: T? = null
    set(value) {
      field = value
      tree.model = treeModel()
    }

  private val tree = JTree(treeModel())
  private val hoverListeners = ArrayList<(Section<T>?, MouseEvent) -> Unit>()
  private val selectListeners = ArrayList<(Section<T>, MouseEvent) -> Unit>()
  /**
   * The shift is only stored and handed back as a copy: neither hit testing nor the tree reads it.
   */
  private var shift = Point()

  init {
    add(tree, BorderLayout.CENTER)
    val forward = object : MouseAdapter() {
      override fun mouseMoved(e: MouseEvent) {
        val converted = convert(e)
        // Hover listeners run on every move, getting null when the pointer is over no row.
        hoverListeners.forEach { it(findSection(converted.x, converted.y), converted) }
        dispatchEvent(converted)
      }
      override fun mouseClicked(e: MouseEvent) {
        val converted = convert(e)
        val section = findSection(converted.x, converted.y)
        // Select listeners fire only on a left-button double click over a row; single clicks are
        // just re-dispatched.
        if (section != null && e.clickCount == 2 && SwingUtilities.isLeftMouseButton(e)) selectListeners.forEach { it(section, converted) }
        dispatchEvent(converted)
      }
      override fun mousePressed(e: MouseEvent) = dispatchEvent(convert(e))
      override fun mouseReleased(e: MouseEvent) = dispatchEvent(convert(e))
      override fun mouseDragged(e: MouseEvent) = dispatchEvent(convert(e))
    }
    tree.addMouseListener(forward)
    tree.addMouseMotionListener(forward)
  }

  private fun convert(e: MouseEvent): MouseEvent = SwingUtilities.convertMouseEvent(tree, e, this)

  /**
   * The adapter reads [center] and [model] at call time. Its listener methods do nothing, so the
   * tree never hears of changes; replacing the adapter is the only way to refresh it.
   */
  private fun treeModel(): TreeModel = object : TreeModel {
    @Suppress("UNCHECKED_CAST")
    private fun count(parent: Any?) = model.getChildCount(parent as T)
    override fun getRoot(): Any? = center
    @Suppress("UNCHECKED_CAST")
    override fun getChild(parent: Any?, index: Int): Any = model.getChild(parent as T, index)
    override fun getChildCount(parent: Any?): Int = count(parent)
    override fun isLeaf(node: Any?): Boolean = count(node) == 0
    // This is a linear scan using equals on each child, giving -1 when no child matches.
    override fun getIndexOfChild(parent: Any?, child: Any?): Int = (0 until count(parent)).firstOrNull { getChild(parent, it) == child } ?: -1
    override fun valueForPathChanged(path: TreePath?, newValue: Any?) = Unit
    override fun addTreeModelListener(l: TreeModelListener?) = Unit
    override fun removeTreeModelListener(l: TreeModelListener?) = Unit
  }

  fun onHover(listener: (Section<T>?, MouseEvent) -> Unit) {
    hoverListeners += listener
  }

  fun onSelect(listener: (Section<T>, MouseEvent) -> Unit) {
    selectListeners += listener
  }

  @Suppress("UNCHECKED_CAST")
  fun findSection(x: Int, y: Int): Section<T>? {
    val p = SwingUtilities.convertPoint(this, x, y, tree)
    return tree.getPathForLocation(p.x, p.y)?.let { Section(it.lastPathComponent as T) }
  }

  /**
   * The element is wrapped whether or not the current tree contains it, so the result is never
   * null.
   */
  fun findSection(element: T): Section<T>? = Section(element)

  fun shift(): Point = Point(shift)

  fun shift(x: Int, y: Int) {
    shift = Point(x, y)
  }
}
