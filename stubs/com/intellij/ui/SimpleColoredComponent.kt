// Stand-in for the IntelliJ Platform: SimpleTextAttributes, SimpleColoredComponent and the colored cell renderers
// (a JLabel showing the appended fragments as HTML)
package com.intellij.ui

import java.awt.Color
import java.awt.Component
import java.awt.LayoutManager
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.ListCellRenderer
import javax.swing.UIManager
import javax.swing.table.TableCellRenderer
import javax.swing.tree.TreeCellRenderer

open class SimpleTextAttributes @JvmOverloads constructor(val style: Int, val fgColor: Color?, val bgColor: Color? = null) {
  val fontStyle: Int get() = style and (STYLE_BOLD or STYLE_ITALIC)

  companion object {
    const val STYLE_PLAIN = 0
    const val STYLE_BOLD = 1
    const val STYLE_ITALIC = 2
    const val STYLE_STRIKEOUT = 4
    const val STYLE_UNDERLINE = 16
    const val STYLE_SEARCH_MATCH = 256
    @JvmField val REGULAR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, null)
    @JvmField val REGULAR_BOLD_ATTRIBUTES = SimpleTextAttributes(STYLE_BOLD, null)
    @JvmField val SIMPLE_CELL_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, null)
    @JvmField val GRAYED_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color.GRAY)
    @JvmField val ERROR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color(0xC7222D))
    @JvmField val LINK_ATTRIBUTES = SimpleTextAttributes(STYLE_UNDERLINE, Color(0x2470B3))
    @JvmField val LINK_PLAIN_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color(0x2470B3))
  }
}

/** What text can be appended to in fragments. */
interface ColoredTextContainer {
  fun append(fragment: String, attributes: SimpleTextAttributes)
  /**
   * The tag is dropped here; the platform keeps it per fragment for later lookup by position.
   */
  fun append(fragment: String, attributes: SimpleTextAttributes, tag: Any?) = append(fragment, attributes)
}

/**
 * A JLabel here that rebuilds its whole HTML text on each append; the platform's component paints
 * the fragments itself and is not a label.
 */
open class SimpleColoredComponent : JLabel(), ColoredTextContainer {
  /** The fragments appended since the last [clear]. */
  val fragments: MutableList<Pair<String, SimpleTextAttributes>> = ArrayList()

  init { isOpaque = true }

  open fun append(fragment: String) = append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES)
  override fun append(fragment: String, attributes: SimpleTextAttributes) {
    fragments += fragment to attributes
    super.setText(toHtml())
  }

  open fun clear() {
    fragments.clear()
    super.setText("")
    icon = null
  }

  override fun toString(): String = fragments.joinToString("") { it.first }

  private fun toHtml(): String = buildString {
    append("<html><nobr>")
    for ((text, a) in fragments) {
      var t = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", " ")
      if (a.style and SimpleTextAttributes.STYLE_BOLD != 0) t = "<b>$t</b>"
      if (a.style and SimpleTextAttributes.STYLE_ITALIC != 0) t = "<i>$t</i>"
      if (a.style and SimpleTextAttributes.STYLE_UNDERLINE != 0) t = "<u>$t</u>"
      if (a.style and SimpleTextAttributes.STYLE_STRIKEOUT != 0) t = "<s>$t</s>"
      if (a.style and SimpleTextAttributes.STYLE_SEARCH_MATCH != 0) t = "<span style='background:#FFE98A'>$t</span>"
      // The attributes' bgColor is never used here, while the platform paints it behind the
      // fragment.
      a.fgColor?.let { t = "<font color='#${ColorUtil.toHex(it)}'>$t</font>" }
      append(t)
    }
    append("</nobr></html>")
  }
}

abstract class ColoredTableCellRenderer : SimpleColoredComponent(), TableCellRenderer {
  override fun getTableCellRendererComponent(table: JTable, value: Any?, selected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component {
    clear()
    background = if (selected) table.selectionBackground else table.background
    foreground = if (selected) table.selectionForeground else table.foreground
    font = table.font
    customizeCellRenderer(table, value, selected, hasFocus, row, column)
    return this
  }

  protected abstract fun customizeCellRenderer(table: JTable, value: Any?, selected: Boolean, hasFocus: Boolean, row: Int, column: Int)
}

abstract class ColoredListCellRenderer<T> : SimpleColoredComponent(), ListCellRenderer<T> {
  override fun getListCellRendererComponent(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean): Component {
    clear()
    background = if (selected) list.selectionBackground else list.background
    foreground = if (selected) list.selectionForeground else list.foreground
    font = list.font
    customizeCellRenderer(list, value, index, selected, hasFocus)
    return this
  }

  protected abstract fun customizeCellRenderer(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean)
}

abstract class ColoredTreeCellRenderer : SimpleColoredComponent(), TreeCellRenderer {
  override fun getTreeCellRendererComponent(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean): Component {
    clear()
    background = if (selected) UIManager.getColor("Tree.selectionBackground") ?: tree.background else tree.background
    isOpaque = selected
    font = tree.font
    customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus)
    return this
  }

  abstract fun customizeCellRenderer(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean)
}

/** A panel used as a cell renderer. */
open class CellRendererPanel @JvmOverloads constructor(layout: LayoutManager? = null) : JPanel(layout) {
  private var selected = false
  open fun setSelected(selected: Boolean) { this.selected = selected }
  fun isSelected(): Boolean = selected
}
