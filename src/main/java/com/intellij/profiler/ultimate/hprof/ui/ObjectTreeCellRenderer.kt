/*
 * Renders each object tree row either as a clickable ActionLink, for wrapped
 * ObjectViewPanel.MyLink values, or as colored text fragments produced by the view panel. One
 * panel instance is reused for every row, so each call first clears both children before filling
 * one of them. The mouse-aware base class tracks the highlighted component, row and value.
 * isHighlightEnabled decides which rows can be hovered, getHighlightables exposes the link, and
 * mouseClicked deactivates the link before running its action.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ui.treetable.MouseAwareTreeCellRendererPanel
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.panels.HorizontalLayout
import com.intellij.ui.speedSearch.SpeedSearchUtil
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Color
import java.awt.Component
import java.awt.event.MouseEvent
import javax.swing.JTree

internal class ObjectTreeCellRenderer(private val viewPanel: ObjectViewPanel<*, *>, tree: Tree) : MouseAwareTreeCellRendererPanel(tree) {
  private val coloredComponent = SimpleColoredComponent()
  private val actionLink = ActionLink()
  private val highlighters = arrayOf(actionLink)

  init {
    layout = HorizontalLayout(0, 0, 2, null)
    add(coloredComponent)
    add(actionLink)
  }

  override fun getTreeCellRendererComponent(tree: JTree?,
                                            value: Any?,
                                            selected: Boolean,
                                            expanded: Boolean,
                                            leaf: Boolean,
                                            row: Int,
                                            hasFocus: Boolean): Component {
    coloredComponent.clear()
    // Reset so a reused renderer never shows the previous row's link text on a plain text row.
    actionLink.text = ""

    background = if (selected) UIUtil.getTableSelectionBackground(hasFocus) else tree?.background

    // Selection colors apply only when the table owns focus; a selected row in an unfocused table
    // keeps the normal link and fragment colors.
    val selectedAndFocused = selected && viewPanel.table.hasFocus()

    if (value is ObjectTreeTableModel.Wrapper && value.value is ObjectViewPanel.MyLink) {
      val link = value.value
      actionLink.text = link.text
      // An inactive link looks disabled unless its row is selected in the focused table, where the
      // table selection foreground takes precedence.
      actionLink.foreground = when {
        !link.active && !selectedAndFocused -> UIUtil.getLabelDisabledForeground()
        selectedAndFocused -> UIUtil.getTableForeground(selected, hasFocus)
        else -> JBUI.CurrentTheme.Link.Foreground.ENABLED
      }
      // Because the single ActionLink paints every row, rollover must be limited to the
      // highlighted row, or all link rows would show hover.
      actionLink.model.isRollover = highlightedComponent === actionLink && highlightedRow == row
    }
    else {
      try {
        for (fragment in viewPanel.createTextFragments(value)) {
          // Used only when selectedAndFocused is true; the fragment's style is kept and only its
          // color is replaced, otherwise the fragment attributes are used unchanged.
          val fg: Color = UIUtil.getTreeSelectionForeground(selectedAndFocused)
          coloredComponent.append(fragment.text,
                                  when (selectedAndFocused) {
                                    true -> SimpleTextAttributes(fragment.attributes.style, fg)
                                    false -> fragment.attributes
                                  })
        }
        // Highlighting runs on the fragments just appended, so it must come after the loop.
        SpeedSearchUtil.applySpeedSearchHighlighting(viewPanel.table.tree, coloredComponent, false, selected)
      }
      catch (e: Exception) {
        // a value that cannot be rendered is left empty
      }
    }
    return this
  }

  override fun getHighlightables(): Array<ActionLink> = highlighters

  /**
   * Only active links can be hovered, so a link deactivated by a click stops highlighting.
   */
  override fun isHighlightEnabled(row: Int, value: Any?): Boolean = value is ObjectTreeTableModel.Wrapper
                                                                    && value.value is ObjectViewPanel.MyLink
                                                                    && value.value.active

  override fun mouseClicked(event: MouseEvent?) {
    // The casts rely on isHighlightEnabled having admitted only wrappers of MyLink as highlighted
    // values.
    val link = (highlightedValue as ObjectTreeTableModel.Wrapper).value as ObjectViewPanel.MyLink
    assert(link.active) { "Disabled link clicked" }
    // Deactivated before the action runs, so the row renders disabled and no longer highlights.
    link.active = false
    link.action.invoke()
  }
}
