// Stand-in for the IntelliJ Platform: small com.intellij.ui helpers (ComponentUtil, borders, scroll panes, popups, list model,
// splitter, card panel, separator, command-line editor, toolbar decorator)
package com.intellij.ui

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbarPosition
import com.intellij.ui.components.JBScrollPane
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Component
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.function.Function
import java.util.function.Predicate
import javax.swing.AbstractListModel
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSeparator
import javax.swing.JSplitPane
import javax.swing.JTextField
import javax.swing.border.Border
import javax.swing.border.MatteBorder

object ComponentUtil {
  @JvmStatic fun getScrollPane(component: Component?): JScrollPane? = getParentOfType(JScrollPane::class.java, component)
  @JvmStatic fun <T> getParentOfType(cls: Class<out T>, c: Component?): T? {
    var e = c
    while (e != null) {
      if (cls.isInstance(e)) return cls.cast(e)
      e = e.parent
    }
    return null
  }
  @JvmStatic fun findParentByCondition(c: Component?, condition: Predicate<in Component>): Component? {
    var e = c
    while (e != null && !condition.test(e)) e = e.parent
    return e
  }
}

object SideBorder {
  const val LEFT = 1
  const val TOP = 2
  const val RIGHT = 4
  const val BOTTOM = 8
}

object IdeBorderFactory {
  @JvmStatic fun createBorder(sides: Int): Border = MatteBorder(
    if (sides and SideBorder.TOP != 0) 1 else 0, if (sides and SideBorder.LEFT != 0) 1 else 0,
    if (sides and SideBorder.BOTTOM != 0) 1 else 0, if (sides and SideBorder.RIGHT != 0) 1 else 0, JBColor.border())
}

object ScrollPaneFactory {
  @JvmStatic @JvmOverloads fun createScrollPane(view: Component? = null, withoutBorder: Boolean = false): JScrollPane =
    JBScrollPane(view).also { if (withoutBorder) it.border = javax.swing.BorderFactory.createEmptyBorder() }
}

/** Shows a popup menu on the platform's popup trigger. ([comp] is nullable as JfrStackFramesList and WelcomeScreenPanel
 *  override it; the platform's Java class has a platform type there.) */
abstract class PopupHandler : MouseAdapter() {
  abstract fun invokePopup(comp: Component?, x: Int, y: Int)
  override fun mousePressed(e: MouseEvent) = handle(e)
  override fun mouseReleased(e: MouseEvent) = handle(e)
  private fun handle(e: MouseEvent) {
    if (e.isConsumed || !e.isPopupTrigger) return
    invokePopup(e.component, e.x, e.y)
    e.consume()
  }
}

open class CollectionListModel<T>(items: Collection<T>) : AbstractListModel<T>() {
  constructor() : this(emptyList())
  private val list = ArrayList(items)
  val items: List<T> get() = list.toList()
  override fun getSize(): Int = list.size
  override fun getElementAt(index: Int): T = list[index]
  fun add(element: T) { list.add(element); fireIntervalAdded(this, list.size - 1, list.size - 1) }
  fun add(elements: List<T>) { if (elements.isEmpty()) return; val from = list.size; list.addAll(elements); fireIntervalAdded(this, from, list.size - 1) }
  fun removeAll() { val n = list.size; list.clear(); if (n > 0) fireIntervalRemoved(this, 0, n - 1) }
}

/** A split pane; [proportion] is the share of the first component. */
open class OnePixelSplitter @JvmOverloads constructor(vertical: Boolean = false, proportion: Float = 0.5f)
  : JSplitPane(if (vertical) VERTICAL_SPLIT else HORIZONTAL_SPLIT) {
  /**
   * The key is ignored, so the proportion is not saved between sessions as the platform's splitter
   * does with a key.
   */
  constructor(@Suppress("UNUSED_PARAMETER") proportionKey: String, proportion: Float) : this(false, proportion)

  private var applied = false
  var proportion: Float = proportion
    set(value) { field = value; resizeWeight = value.toDouble(); applied = false; revalidate() }

  init {
    dividerSize = 3
    border = null
    resizeWeight = proportion.toDouble()
    isContinuousLayout = true
  }

  var firstComponent: JComponent?
    get() = getLeftComponent() as JComponent?
    set(value) { setLeftComponent(value) }
  var secondComponent: JComponent?
    get() = getRightComponent() as JComponent?
    set(value) { setRightComponent(value) }
  /** The divider (a stand-in component: the split pane paints its own). */
  val divider: JComponent = JPanel()

  override fun doLayout() {
    val size = if (orientation == VERTICAL_SPLIT) height else width
    if (!applied && size > 0 && leftComponent != null && rightComponent != null) {
      applied = true
      setDividerLocation((size * proportion).toInt())
    }
    super.doLayout()
  }
}

/** Shows one component per key, created on first selection. */
abstract class CardLayoutPanel<K, UI, V : Component> : JPanel(CardLayout()) {
  private val content = LinkedHashMap<K, V>()

  protected abstract fun prepare(key: K): UI
  protected abstract fun create(ui: UI): V

  fun getValue(key: K, create: Boolean): V? = content[key] ?: if (create) create(prepare(key)).also { content[key] = it; add(it, it.hashCode().toString()) } else null

  /**
   * now is ignored: prepare and create always run at once on the calling thread, while the
   * platform runs prepare in the background unless now is true.
   */
  fun select(key: K, @Suppress("UNUSED_PARAMETER") now: Boolean) {
    val value = getValue(key, true)!!
    (layout as CardLayout).show(this, value.hashCode().toString())
    revalidate()
    repaint()
  }
}

open class TitledSeparator @JvmOverloads constructor(text: String? = null) : JPanel(BorderLayout()) {
  init {
    if (text != null) add(javax.swing.JLabel(text), BorderLayout.WEST)
    add(JSeparator(), BorderLayout.CENTER)
  }
}

/** A command line in a text field; the parser and joiner are kept. */
open class RawCommandLineEditor @JvmOverloads constructor(
  val lineParser: Function<String, List<String>>? = null, val lineJoiner: Function<List<String>, String>? = null
) : JPanel(BorderLayout()) {
  /**
   * Neither lineParser nor lineJoiner is called here; the platform's editor uses them in its
   * expanded multi-line view.
   */
  val textField = JTextField()
  init { add(textField) }
  fun getText(): String = textField.text
  fun setText(text: String?) { textField.text = text ?: "" }
  override fun setEnabled(enabled: Boolean) { super.setEnabled(enabled); textField.isEnabled = enabled }
}

/** A component with a toolbar of actions above (or beside) it. */
class ToolbarDecorator private constructor(private val component: JComponent) {
  private var group: ActionGroup? = null
  private var position: ActionToolbarPosition = ActionToolbarPosition.TOP
  private var border: Border? = null

  fun setActionGroup(group: ActionGroup): ToolbarDecorator = apply { this.group = group }
  fun setToolbarPosition(position: ActionToolbarPosition): ToolbarDecorator = apply { this.position = position }
  fun setPanelBorder(border: Border?): ToolbarDecorator = apply { this.border = border }

  fun createPanel(): JPanel = JPanel(BorderLayout()).also { panel ->
    panel.add(ScrollPaneFactory.createScrollPane(component, true), BorderLayout.CENTER)
    group?.let {
      val horizontal = position == ActionToolbarPosition.TOP || position == ActionToolbarPosition.BOTTOM
      val toolbar = ActionManager.getInstance().createActionToolbar("ToolbarDecorator", it, horizontal)
      toolbar.targetComponent = component
      panel.add(toolbar.component, when (position) {
        ActionToolbarPosition.TOP -> BorderLayout.NORTH
        ActionToolbarPosition.BOTTOM -> BorderLayout.SOUTH
        ActionToolbarPosition.LEFT -> BorderLayout.WEST
        else -> BorderLayout.EAST
      })
    }
    border?.let { panel.border = it }
  }

  companion object {
    @JvmStatic fun createDecorator(component: JComponent): ToolbarDecorator = ToolbarDecorator(component)
  }
}

