// Stand-in for the IntelliJ Platform: the Kotlin UI DSL (panel { row { ... } }), building Swing components laid out row by
// row in a DialogPanel whose apply/reset/isModified run the bindings and the onApply/onReset/onIsModified callbacks
package com.intellij.ui.dsl.builder

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.TextBrowseFolderListener
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.components.JBTextField
import com.intellij.ui.layout.ComponentPredicate
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.ButtonGroup
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JToggleButton
import kotlin.reflect.KMutableProperty0

const val COLUMNS_LARGE = 36

sealed interface Align
sealed interface AlignX : Align {
  object LEFT : AlignX
  object CENTER : AlignX
  object RIGHT : AlignX
  object FILL : AlignX
}

enum class LabelPosition { LEFT, TOP }

interface MutableProperty<T> {
  fun get(): T
  fun set(value: T)
}

fun <T> MutableProperty(getter: () -> T, setter: (T) -> Unit): MutableProperty<T> = object : MutableProperty<T> {
  override fun get(): T = getter()
  override fun set(value: T) = setter(value)
}

fun <T> KMutableProperty0<T>.toMutableProperty(): MutableProperty<T> = MutableProperty({ get() }, { set(it) })

/** Builds a panel of rows; the returned panel's apply/reset/isModified reach the bindings. */
fun panel(init: Panel.() -> Unit): DialogPanel {
  val dialogPanel = DialogPanel(BorderLayout())
  val panel = PanelImpl(dialogPanel, null)
  panel.init()
  dialogPanel.add(panel.build(), BorderLayout.NORTH)
  return dialogPanel
}

interface Panel {
  fun row(label: String? = null, init: Row.() -> Unit): Row
  fun row(label: JLabel?, init: Row.() -> Unit): Row
  fun indent(init: Panel.() -> Unit): RowsRange
  fun buttonsGroup(title: String? = null, indent: Boolean = title != null, init: Panel.() -> Unit): ButtonsGroup
  fun onApply(callback: () -> Unit): Panel
  fun onReset(callback: () -> Unit): Panel
  fun onIsModified(callback: () -> Boolean): Panel
}

interface RowsRange {
  fun enabled(isEnabled: Boolean): RowsRange
  fun visible(isVisible: Boolean): RowsRange
  fun enabledIf(predicate: ComponentPredicate): RowsRange
}

interface ButtonsGroup : RowsRange

interface Row {
  fun <T : JComponent> cell(component: T): Cell<T>
  fun label(text: String): Cell<JLabel>
  fun checkBox(text: String): Cell<JBCheckBox>
  fun radioButton(text: String, value: Any? = null): Cell<JBRadioButton>
  fun textField(): Cell<JBTextField>
  fun browserLink(text: String, url: String): Cell<ActionLink>
  fun textFieldWithBrowseButton(browseDialogTitle: String? = null, project: Project? = null,
                                fileChooserDescriptor: FileChooserDescriptor = FileChooserDescriptorFactory.createSingleFileDescriptor(),
                                fileChosen: ((com.intellij.openapi.vfs.VirtualFile) -> String)? = null): Cell<TextFieldWithBrowseButton>
  fun comment(text: String): Cell<JLabel>
  fun enabled(isEnabled: Boolean): Row
  fun visible(isVisible: Boolean): Row
}

interface Cell<out T : JComponent> {
  val component: T
  fun align(align: Align): Cell<T>
  fun comment(comment: String?): Cell<T>
  fun label(label: String, position: LabelPosition = LabelPosition.LEFT): Cell<T>
  fun enabled(isEnabled: Boolean): Cell<T>
  fun visible(isVisible: Boolean): Cell<T>
  fun onApply(callback: () -> Unit): Cell<T>
  fun onReset(callback: () -> Unit): Cell<T>
  fun onIsModified(callback: () -> Boolean): Cell<T>
  /** Shows the property in the component now and on reset, stores it on apply, compares them for isModified. */
  fun <V> bind(componentGet: (T) -> V, componentSet: (T, V) -> Unit, prop: MutableProperty<V>): Cell<T>
}

fun <T : JToggleButton> Cell<T>.bindSelected(prop: MutableProperty<Boolean>): Cell<T> = bind(JToggleButton::isSelected, JToggleButton::setSelected, prop)
fun <T : JToggleButton> Cell<T>.bindSelected(getter: () -> Boolean, setter: (Boolean) -> Unit): Cell<T> = bindSelected(MutableProperty(getter, setter))
fun <T : JToggleButton> Cell<T>.bindSelected(prop: KMutableProperty0<Boolean>): Cell<T> = bindSelected(prop.toMutableProperty())

fun <T : javax.swing.JTextField> Cell<T>.columns(columns: Int): Cell<T> = apply { component.columns = columns }
@JvmName("columnsWithBrowseButton")
fun <T : TextFieldWithBrowseButton> Cell<T>.columns(columns: Int): Cell<T> = apply { component.textField.columns = columns }

// ---- implementation ----

private fun setEnabledDeep(c: Component, enabled: Boolean) {
  c.isEnabled = enabled
  (c as? Container)?.components?.forEach { setEnabledDeep(it, enabled) }
}

private fun bindPredicate(predicate: ComponentPredicate, apply: (Boolean) -> Unit) {
  apply(predicate())
  predicate.addListener(apply)
}

/** What a panel shows, top to bottom; built after the panel's init block ran. */
private interface Entry {
  fun build(): JComponent
  val label: JLabel? get() = null
}

private class CellImpl<T : JComponent>(override val component: T, private val dialog: DialogPanel) : Cell<T> {
  var align: Align? = null
  var commentText: String? = null
  var labelText: String? = null
  var labelPosition = LabelPosition.LEFT

  override fun align(align: Align): Cell<T> = apply { this.align = align }
  override fun comment(comment: String?): Cell<T> = apply { commentText = comment }
  override fun label(label: String, position: LabelPosition): Cell<T> = apply { labelText = label; labelPosition = position }
  /**
   * Only the component itself changes, so a label or comment added through label() or comment()
   * stays enabled and visible, unlike the platform's cell, which applies these to its label and
   * comment too.
   */
  override fun enabled(isEnabled: Boolean): Cell<T> = apply { component.isEnabled = isEnabled }
  override fun visible(isVisible: Boolean): Cell<T> = apply { component.isVisible = isVisible }
  override fun onApply(callback: () -> Unit): Cell<T> = apply { dialog.registerApply(component, callback) }
  override fun onReset(callback: () -> Unit): Cell<T> = apply { dialog.registerReset(component, callback) }
  override fun onIsModified(callback: () -> Boolean): Cell<T> = apply { dialog.registerIsModified(component, callback) }

  override fun <V> bind(componentGet: (T) -> V, componentSet: (T, V) -> Unit, prop: MutableProperty<V>): Cell<T> = apply {
    componentSet(component, prop.get())
    dialog.registerReset(component) { componentSet(component, prop.get()) }
    dialog.registerApply(component) { prop.set(componentGet(component)) }
    dialog.registerIsModified(component) { componentGet(component) != prop.get() }
  }

  /** The component with its top label and comment, if any. */
  fun view(): JComponent {
    val top = labelText?.takeIf { labelPosition == LabelPosition.TOP }
    return if (top == null && commentText == null) component else JPanel(BorderLayout(0, 2)).apply {
      isOpaque = false
      top?.let { add(JLabel(it), BorderLayout.NORTH) }
      add(component, BorderLayout.CENTER)
      commentText?.let { add(commentLabel(it, if (component is JToggleButton) 24 else 0), BorderLayout.SOUTH) }
    }
  }
}

private fun commentLabel(text: String, indent: Int) = JLabel(if (text.startsWith("<html>")) text else "<html>$text</html>").apply {
  foreground = Color.GRAY
  font = font.deriveFont(font.size2D - 1f)
  border = BorderFactory.createEmptyBorder(0, indent, 0, 0)
}

private class RowImpl(private val labelText: String?, private val labelComponent: JLabel?, private val panel: PanelImpl) : Row, Entry {
  val cells = mutableListOf<CellImpl<*>>()
  private var enabled = true
  private var visible = true
  override val label: JLabel? = labelComponent ?: labelText?.let { JLabel(it) }

  override fun <T : JComponent> cell(component: T): Cell<T> = CellImpl(component, panel.dialog).also { cells += it }
  override fun label(text: String): Cell<JLabel> = cell(JBLabel(text))
  override fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text))
  /**
   * The value is ignored in this stub: the button only joins the nearest enclosing buttons group's
   * ButtonGroup and is bound to no value, unlike the platform's radioButton.
   */
  override fun radioButton(text: String, value: Any?): Cell<JBRadioButton> = cell(JBRadioButton(text)).also { panel.buttonGroup()?.add(it.component) }
  override fun textField(): Cell<JBTextField> = cell(JBTextField())
  override fun browserLink(text: String, url: String): Cell<ActionLink> = cell(ActionLink(text) { BrowserUtil.browse(url) }.apply { toolTipText = url })
  /**
   * browseDialogTitle and fileChosen are ignored here, so fileChosen is never applied to a chosen
   * file, unlike the platform, which writes its result into the field.
   */
  override fun textFieldWithBrowseButton(browseDialogTitle: String?, project: Project?, fileChooserDescriptor: FileChooserDescriptor,
                                         fileChosen: ((com.intellij.openapi.vfs.VirtualFile) -> String)?): Cell<TextFieldWithBrowseButton> =
    cell(TextFieldWithBrowseButton().apply { addBrowseFolderListener(TextBrowseFolderListener(fileChooserDescriptor, project)) })
  override fun comment(text: String): Cell<JLabel> = cell(commentLabel(text, 0))
  /**
   * These flags are only read when the row is built, so calls after panel() returned change
   * nothing on screen, unlike the platform, where a row's enabled and visible state changes at
   * once.
   */
  override fun enabled(isEnabled: Boolean): Row = apply { enabled = isEnabled }
  override fun visible(isVisible: Boolean): Row = apply { visible = isVisible }

  /** The cells from left to right; the last cell or a filling one takes the rest of the width. */
  override fun build(): JComponent {
    val row = JPanel(GridBagLayout()).apply { isOpaque = false }
    val c = GridBagConstraints().apply { gridy = 0; anchor = GridBagConstraints.WEST; insets = Insets(0, 0, 0, 8) }
    var filled = false
    cells.forEach { cell ->
      cell.labelText?.takeIf { cell.labelPosition == LabelPosition.LEFT }?.let { row.add(JLabel(it), c); c.gridx++ }
      val fill = cell.align == AlignX.FILL
      filled = filled || fill
      c.fill = if (fill) GridBagConstraints.HORIZONTAL else GridBagConstraints.NONE
      c.weightx = if (fill) 1.0 else 0.0
      c.anchor = when (cell.align) { AlignX.RIGHT -> GridBagConstraints.EAST; AlignX.CENTER -> GridBagConstraints.CENTER; else -> GridBagConstraints.WEST }
      row.add(cell.view(), c)
      c.gridx++
    }
    if (!filled) row.add(JPanel().apply { isOpaque = false; preferredSize = Dimension(0, 0) }, GridBagConstraints().apply { gridx = c.gridx; weightx = 1.0 })
    if (!enabled) setEnabledDeep(row, false)
    row.isVisible = visible
    return row
  }
}

private class PanelImpl(val dialog: DialogPanel, private val parent: PanelImpl?, private val group: ButtonGroup? = null) : Panel, RowsRange, ButtonsGroup, Entry {
  private val entries = mutableListOf<Entry>()
  private val predicates = mutableListOf<ComponentPredicate>()
  private var enabled = true
  private var visible = true
  var indent = 0
  var title: String? = null

  fun buttonGroup(): ButtonGroup? = group ?: parent?.buttonGroup()

  override fun row(label: String?, init: Row.() -> Unit): Row = RowImpl(label, null, this).also { entries += it; it.init() }
  override fun row(label: JLabel?, init: Row.() -> Unit): Row = RowImpl(null, label, this).also { entries += it; it.init() }
  private fun nested(indent: Int, title: String?, group: ButtonGroup? = null, init: Panel.() -> Unit) =
    PanelImpl(dialog, this, group).also { it.indent = indent; it.title = title; entries += it; it.init() }
  override fun indent(init: Panel.() -> Unit): RowsRange = nested(20, null, init = init)
  override fun buttonsGroup(title: String?, indent: Boolean, init: Panel.() -> Unit): ButtonsGroup =
    nested(if (indent) 20 else 0, title, ButtonGroup(), init)
  override fun onApply(callback: () -> Unit): Panel = apply { dialog.registerApply(null, callback) }
  override fun onReset(callback: () -> Unit): Panel = apply { dialog.registerReset(null, callback) }
  override fun onIsModified(callback: () -> Boolean): Panel = apply { dialog.registerIsModified(null, callback) }

  /**
   * As with rows, these flags are only read in build(), so later calls have no effect, whereas the
   * platform updates the rows of a range right away.
   */
  override fun enabled(isEnabled: Boolean): RowsRange = apply { enabled = isEnabled }
  override fun visible(isVisible: Boolean): RowsRange = apply { visible = isVisible }
  override fun enabledIf(predicate: ComponentPredicate): RowsRange = apply { predicates += predicate }

  /** The rows one under another, the row labels in a column as wide as the widest one. */
  override fun build(): JComponent {
    val panel = JPanel(GridBagLayout()).apply { isOpaque = false }
    val c = GridBagConstraints().apply { gridx = 0; gridy = 0; anchor = GridBagConstraints.WEST; insets = Insets(3, 0, 3, 0) }
    title?.let {
      panel.add(JLabel(it), c.apply { gridwidth = 2; fill = GridBagConstraints.HORIZONTAL; weightx = 1.0 })
      c.gridy++
    }
    val labelWidth = entries.mapNotNull { it.label?.preferredSize?.width }.maxOrNull()
    for (entry in entries) {
      c.gridwidth = 1
      c.insets = Insets(if (entry is PanelImpl) 0 else 3, indent, 3, 0)
      val label = entry.label
      if (label != null) {
        label.preferredSize = Dimension(labelWidth!! + 8, label.preferredSize.height)
        panel.add(label, c.apply { gridx = 0; fill = GridBagConstraints.NONE; weightx = 0.0 })
        panel.add(entry.build(), c.apply { gridx = 1; insets = Insets(3, 0, 3, 0); fill = GridBagConstraints.HORIZONTAL; weightx = 1.0 })
      }
      else {
        panel.add(entry.build(), c.apply { gridx = 0; gridwidth = 2; fill = GridBagConstraints.HORIZONTAL; weightx = 1.0 })
      }
      c.gridy++
    }
    if (!enabled) setEnabledDeep(panel, false)
    panel.isVisible = visible
    predicates.forEach { p -> bindPredicate(p) { setEnabledDeep(panel, it) } }
    return panel
  }
}
