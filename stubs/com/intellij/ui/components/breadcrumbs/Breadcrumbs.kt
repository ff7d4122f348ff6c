// Stand-in for the IntelliJ Platform: breadcrumbs, a row of links to the given crumbs
package com.intellij.ui.components.breadcrumbs

import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBPanelWithEmptyText
import java.awt.FlowLayout
import java.awt.event.InputEvent
import java.util.function.BiConsumer
import javax.swing.Icon
import javax.swing.JLabel

interface Crumb {
  fun getIcon(): Icon? = null
  fun getText(): String = toString()
  fun getTooltip(): String? = null
}

open class Breadcrumbs : JBPanelWithEmptyText(FlowLayout(FlowLayout.LEFT, 2, 2)) {
  private val selectListeners = mutableListOf<BiConsumer<in Crumb, in InputEvent?>>()
  private val hoverListeners = mutableListOf<BiConsumer<in Crumb?, in InputEvent?>>()
  var crumbs: List<Crumb> = emptyList()
    private set

  fun onSelect(consumer: BiConsumer<in Crumb, in InputEvent?>) { selectListeners += consumer }
  /**
   * Hover listeners are stored but never called in this stub, and select listeners always get a
   * null event, unlike the platform's Breadcrumbs, which reports hovering and passes the input
   * event.
   */
  fun onHover(consumer: BiConsumer<in Crumb?, in InputEvent?>) { hoverListeners += consumer }

  open fun setCrumbs(crumbs: Iterable<Crumb>) {
    this.crumbs = crumbs.toList()
    removeAll()
    this.crumbs.forEachIndexed { i, crumb ->
      if (i > 0) add(JLabel("›"))
      add(ActionLink(crumb.getText()).also { link ->
        link.icon = crumb.getIcon()
        link.toolTipText = crumb.getTooltip()
        link.addActionListener { e -> selectListeners.forEach { it.accept(crumb, null) } }
      })
    }
    revalidate()
    repaint()
  }
}
