/*
 * On every move, click or press over the tree, the panel works out which of its highlightable
 * parts is under the pointer. It does this by running itself as the renderer for that row, laying
 * itself out at the row's size, and hit-testing the parts. The part found, with its row and value,
 * is kept in the highlighted fields, which are cleared when the mouse leaves. Clicks and presses
 * reach the overridable handlers only when a part is hit. The cursor turns to a hand over a part,
 * and the tree repaints only when the highlighted part or row changes.
 */
package com.intellij.profiler.ui.treetable

import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.tree.TreeCellRenderer

/**
 * A tree cell renderer whose parts ([getHighlightables]) react to the mouse: the part under the mouse is
 * [highlightedComponent] (in row [highlightedRow], value [highlightedValue]) and gets the clicks.
 */
abstract class MouseAwareTreeCellRendererPanel(private val tree: JTree) : JPanel(), TreeCellRenderer {
  var highlightedComponent: JComponent? = null
    private set
  var highlightedRow: Int = -1
    private set
  var highlightedValue: Any? = null
    private set
  var isUpdateCursor: Boolean = true

  /**
   * The order matters: the first visible part containing the point is the one highlighted.
   */
  abstract fun getHighlightables(): Array<out JComponent>

  /**
   * Returning false for a row means nothing in it is highlighted and it gets no clicks.
   */
  open fun isHighlightEnabled(row: Int, value: Any?): Boolean = true

  open fun mouseClicked(event: MouseEvent?) = Unit

  open fun mousePressed(event: MouseEvent) = Unit

  init {
    val listener = object : MouseAdapter() {
      override fun mouseMoved(e: MouseEvent) = updateHighlight(e)
      override fun mouseExited(e: MouseEvent) = updateHighlight(null)
      override fun mouseClicked(e: MouseEvent) {
        updateHighlight(e)
        // The highlight is refreshed first, so the handler can read the part, row and value that
        // were clicked.
        if (highlightedComponent != null) this@MouseAwareTreeCellRendererPanel.mouseClicked(e)
      }
      override fun mousePressed(e: MouseEvent) {
        updateHighlight(e)
        if (highlightedComponent != null) this@MouseAwareTreeCellRendererPanel.mousePressed(e)
      }
    }
    tree.addMouseListener(listener)
    tree.addMouseMotionListener(listener)
  }

  private fun updateHighlight(e: MouseEvent?) {
    val oldComponent = highlightedComponent
    val oldRow = highlightedRow
    // All three fields are cleared up front, so any path that finds no part leaves nothing
    // highlighted.
    highlightedComponent = null
    highlightedRow = -1
    highlightedValue = null
    val row = if (e == null) -1 else tree.getRowForLocation(e.x, e.y)
    if (e != null && row >= 0) {
      val value = tree.getPathForRow(row).lastPathComponent
      val bounds = tree.getRowBounds(row)
      if (isHighlightEnabled(row, value)) {
        // lay the renderer out as painted in the row and find the part under the mouse
        getTreeCellRendererComponent(tree, value, tree.isRowSelected(row), tree.isExpanded(row), tree.model.isLeaf(value), row, false)
        // The panel sits at the origin, so the mouse point is moved by the row's origin. For
        // example, a row at (40, 100) and the mouse at (70, 110) give the local point (30, 10).
        setBounds(0, 0, bounds.width, bounds.height)
        doLayout()
        val hit = getHighlightables().firstOrNull {
          // A part's bounds are relative to its parent, so they are converted into this panel's
          // space; that lets parts nested in sub-panels be hit-tested.
          it.isVisible && SwingUtilities.convertRectangle(it.parent, it.bounds, this).contains(e.x - bounds.x, e.y - bounds.y)
        }
        if (hit != null) {
          highlightedComponent = hit
          highlightedRow = row
          highlightedValue = value
        }
      }
    }
    if (isUpdateCursor) tree.cursor = if (highlightedComponent != null) Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) else Cursor.getDefaultCursor()
    // The row is compared as well, because the same part can be highlighted in a different row.
    if (oldComponent !== highlightedComponent || oldRow != highlightedRow) tree.repaint()
  }
}
