// Stand-in for the IntelliJ Platform: speed search over a tree or a table (typing selects the first item containing the
// typed text, case-insensitively; Escape or a pause of 2 s clears it)
package com.intellij.ui

import com.intellij.openapi.util.TextRange
import com.intellij.ui.speedSearch.SpeedSearchSupply
import com.intellij.ui.table.TableView
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.beans.PropertyChangeListener
import java.beans.PropertyChangeSupport
import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.tree.TreePath

abstract class SpeedSearchBase<C : JComponent>(protected val myComponent: C) : SpeedSearchSupply() {
  private var prefix: String? = null
  private var lastKey = 0L
  private val changes = PropertyChangeSupport(this)

  protected abstract fun getElementCount(): Int
  protected abstract fun getElementText(index: Int): String?
  protected abstract fun selectElement(index: Int)

  open fun setupListeners() {
    SpeedSearchSupply.install(myComponent, this)
    myComponent.addKeyListener(object : KeyAdapter() {
      override fun keyTyped(e: KeyEvent) {
        val c = e.keyChar
        if (e.isControlDown || e.isAltDown || e.isMetaDown || c == KeyEvent.CHAR_UNDEFINED || c.isISOControl()) return
        val now = System.currentTimeMillis()
        setPrefix((if (now - lastKey > 2000) "" else prefix.orEmpty()) + c)
        lastKey = now
        (0 until getElementCount()).firstOrNull { getElementText(it)?.contains(prefix!!, ignoreCase = true) == true }?.let(::selectElement)
        e.consume()
      }
      override fun keyPressed(e: KeyEvent) {
        if (e.keyCode == KeyEvent.VK_ESCAPE && prefix != null) { setPrefix(null); e.consume() }
      }
    })
  }

  private fun setPrefix(value: String?) {
    val old = prefix
    prefix = value
    changes.firePropertyChange(ENTERED_PREFIX_PROPERTY_NAME, old, value)
    myComponent.repaint()
  }

  override fun matchingFragments(text: String): Iterable<TextRange>? {
    val p = prefix?.takeIf { it.isNotEmpty() } ?: return null
    // Only the first occurrence is returned, where the platform's matcher may give several
    // fragments.
    val i = text.indexOf(p, ignoreCase = true)
    return if (i < 0) null else listOf(TextRange(i, i + p.length))
  }
  /**
   * No popup is shown here; this reports true whenever a prefix is set.
   */
  override fun isPopupActive(): Boolean = prefix != null
  override fun getEnteredPrefix(): String? = prefix
  override fun addChangeListener(listener: PropertyChangeListener) = changes.addPropertyChangeListener(listener)
  val component: C get() = myComponent
}

open class TreeSpeedSearch(tree: JTree, private val converter: (TreePath) -> String?) : SpeedSearchBase<JTree>(tree) {
  override fun getElementCount(): Int = myComponent.rowCount
  override fun getElementText(index: Int): String? = myComponent.getPathForRow(index)?.let(converter)
  override fun selectElement(index: Int) {
    myComponent.setSelectionRow(index)
    myComponent.scrollRowToVisible(index)
  }

  companion object {
    /**
     * canExpand is ignored, so only rows currently visible in the tree are searched.
     */
    @JvmStatic @JvmOverloads
    fun installOn(tree: JTree, @Suppress("UNUSED_PARAMETER") canExpand: Boolean = false,
                  converter: (TreePath) -> String? = { it.lastPathComponent.toString() }): TreeSpeedSearch =
      TreeSpeedSearch(tree, converter).apply { setupListeners() }
  }
}

abstract class TableViewSpeedSearch<Item>(table: TableView<Item>, @Suppress("UNUSED_PARAMETER") initialText: String?) : SpeedSearchBase<TableView<Item>>(table) {
  protected abstract fun getItemText(element: Item): String?
  override fun getElementCount(): Int = myComponent.rowCount
  override fun getElementText(index: Int): String? = getItemText(myComponent.getRow(index))
  override fun selectElement(index: Int) {
    myComponent.setRowSelectionInterval(index, index)
    myComponent.scrollRectToVisible(myComponent.getCellRect(index, 0, true))
  }
}
