// Stand-in for the IntelliJ Platform: com.intellij.ui.components (JB* Swing components, links, the status-text panel)
package com.intellij.ui.components

import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.util.ui.StatusText
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Graphics
import java.awt.LayoutManager
import java.awt.Point
import java.awt.event.ActionListener
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.DefaultListModel
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.ListModel
import javax.swing.SwingConstants

open class JBLabel @JvmOverloads constructor(text: String = "", icon: Icon? = null, horizontalAlignment: Int = SwingConstants.LEADING)
  : JLabel(text, icon, horizontalAlignment) {
  constructor(icon: Icon?) : this("", icon)
}

open class JBCheckBox @JvmOverloads constructor(text: String? = null, selected: Boolean = false) : JCheckBox(text, selected)

open class JBRadioButton @JvmOverloads constructor(text: String? = null, selected: Boolean = false) : JRadioButton(text, selected)

open class JBTextField @JvmOverloads constructor(text: String? = null, columns: Int = 0) : JTextField(text, columns) {
  val emptyText: StatusText = object : StatusText(this) {
    override fun isStatusVisible(): Boolean = this@JBTextField.text.isNullOrEmpty()
  }
  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    if (text.isNullOrEmpty()) {
      g.color = Color.GRAY
      g.font = font
      g.drawString(emptyText.text, insets.left + 2, insets.top + g.fontMetrics.ascent + (height - insets.top - insets.bottom - g.fontMetrics.height) / 2)
    }
  }
}

open class JBScrollPane @JvmOverloads constructor(view: Component? = null) : JScrollPane(view) {
  constructor(view: Component?, vsbPolicy: Int, hsbPolicy: Int) : this(view) {
    verticalScrollBarPolicy = vsbPolicy
    horizontalScrollBarPolicy = hsbPolicy
  }
  init { verticalScrollBar.unitIncrement = 16; horizontalScrollBar.unitIncrement = 16 }
}

open class JBBox(axis: Int) : Box(axis) {
  companion object {
    @JvmStatic fun createVerticalBox(): JBBox = JBBox(BoxLayout.Y_AXIS)
  }
}

/** A panel that shows [emptyText] while it has no visible children. */
open class JBPanelWithEmptyText @JvmOverloads constructor(layout: LayoutManager? = BorderLayout()) : JPanel(layout) {
  val emptyText: StatusText = object : StatusText(this) {
    override fun isStatusVisible(): Boolean = components.none { it.isVisible }
  }
  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    emptyText.paint(this, g)
  }
}

open class JBList<E> @JvmOverloads constructor(model: ListModel<E> = DefaultListModel()) : JList<E>(model) {
  constructor(items: Collection<E>) : this(createDefaultListModel(items))
  val emptyText: StatusText = object : StatusText(this) {
    override fun isStatusVisible(): Boolean = this@JBList.model.size == 0
  }
  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    emptyText.paint(this, g)
  }

  companion object {
    @JvmStatic fun <T> createDefaultListModel(items: Iterable<T>): DefaultListModel<T> = DefaultListModel<T>().apply { items.forEach(::addElement) }
    @JvmStatic fun <T> createDefaultListModel(vararg items: T): DefaultListModel<T> = createDefaultListModel(items.asIterable())
  }
}

/** A button painted as a link. */
open class ActionLink @JvmOverloads constructor(text: String = "", listener: ActionListener? = null) : JButton(text) {
  init {
    isBorderPainted = false
    isContentAreaFilled = false
    isFocusPainted = false
    isRolloverEnabled = true
    // This stub uses a fixed blue, whereas the IDE's ActionLink takes its colors from the current
    // theme.
    foreground = Color(0x2470B3)
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    border = javax.swing.BorderFactory.createEmptyBorder()
    listener?.let(::addActionListener)
  }
}

/** A link that shows a popup (built by the given builder, or a menu of the given items) below itself when clicked. */
open class DropDownLink<T> private constructor(var selectedItem: T, private val builder: ((DropDownLink<T>) -> JBPopup)?, private val items: List<T>)
  : ActionLink(selectedItem.toString()) {
  constructor(item: T, popupBuilder: (DropDownLink<T>) -> JBPopup) : this(item, popupBuilder, emptyList())
  constructor(item: T, items: List<T>) : this(item, null, items)

  /**
   * This stub paints no drop-down arrow, which the IDE's DropDownLink shows after its text, and it
   * lists items in a plain Swing menu.
   */
  init {
    addActionListener {
      if (!isEnabled) return@addActionListener
      if (builder != null) builder.invoke(this).showUnderneathOf(this)
      else javax.swing.JPopupMenu().also { menu ->
        items.forEach { item -> menu.add(javax.swing.JMenuItem(item.toString())).addActionListener { selectedItem = item; text = item.toString() } }
      }.show(this, 0, height)
    }
  }
}

/** A component that can magnify its content around a point. */
interface Magnificator {
  fun magnify(scale: Double, at: Point): Point

  companion object {
    const val CLIENT_PROPERTY_KEY = "Magnificator"
  }
}

/** A viewport that zooms its view (e.g. on a touchpad pinch). */
interface ZoomableViewport {
  fun magnificationStarted(at: Point)
  fun magnificationFinished(magnification: Double)
  fun magnify(magnification: Double) = Unit
}
