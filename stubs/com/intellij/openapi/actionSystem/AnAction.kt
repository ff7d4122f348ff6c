// Stand-in for the IntelliJ Platform: AnAction, AnActionEvent, Presentation, action groups, separators, toggle actions
package com.intellij.openapi.actionSystem

import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.PossiblyDumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.AbstractAction
import javax.swing.Icon
import javax.swing.JComponent

enum class ActionUpdateThread { EDT, BGT }

/** What an action looks like at one place: text, icon, enabled and visible state, client properties. */
class Presentation @JvmOverloads constructor(text: String? = null, description: String? = null, icon: Icon? = null) : Cloneable {
  @set:JvmName("setTextValue") var text: String? = text
  var description: String? = description
  var icon: Icon? = icon
  var isEnabled = true
  var isVisible = true
  var isEnabledAndVisible: Boolean
    get() = isEnabled && isVisible
    set(value) { isEnabled = value; isVisible = value }
  private var properties = HashMap<Key<*>, Any?>()

  /**
   * The text is stored verbatim, unlike the platform Presentation.setText, which treats a mnemonic
   * marker such as & or _ in the text as a mnemonic and removes it from the displayed text.
   */
  fun setText(text: String?) { this.text = text }
  fun <T> putClientProperty(key: Key<T>, value: T?) { properties[key] = value }
  @Suppress("UNCHECKED_CAST")
  fun <T> getClientProperty(key: Key<T>): T? = properties[key] as T?

  public override fun clone(): Presentation = (super.clone() as Presentation).also { it.properties = HashMap(properties) }
}

/** The event an action is updated and performed with: where it happens and the data found there. */
class AnActionEvent(
  val inputEvent: InputEvent?,
  val dataContext: DataContext,
  val place: String,
  val presentation: Presentation,
) {
  val project: Project? get() = getData(CommonDataKeys.PROJECT)
  fun <T> getData(key: DataKey<T>): T? = dataContext.getData(key)
}

abstract class AnAction @JvmOverloads constructor(text: String? = null, description: String? = null, icon: Icon? = null) : PossiblyDumbAware {
  constructor(icon: Icon?) : this(null, null, icon)

  val templatePresentation = Presentation(text, description, icon)
  var shortcutSet: ShortcutSet = CustomShortcutSet.EMPTY

  abstract fun actionPerformed(e: AnActionEvent)
  open fun update(e: AnActionEvent) {}
  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  fun copyShortcutFrom(source: AnAction) { shortcutSet = source.shortcutSet }

  fun registerCustomShortcutSet(component: JComponent?, parentDisposable: Disposable?) =
    registerCustomShortcutSet(shortcutSet, component, parentDisposable)

  /** Binds [shortcutSet] on [component]: keystrokes through its input map, mouse shortcuts through a mouse listener. */
  @JvmOverloads
  fun registerCustomShortcutSet(shortcutSet: ShortcutSet, component: JComponent?, parentDisposable: Disposable? = null) {
    this.shortcutSet = shortcutSet
    if (component == null) return
    val key = Any()
    val keys = shortcutSet.shortcuts.filterIsInstance<KeyboardShortcut>().map { it.firstKeyStroke }
    val inputMap = component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
    keys.forEach { inputMap.put(it, key) }
    component.actionMap.put(key, object : AbstractAction() {
      override fun actionPerformed(e: ActionEvent?) { ActionManager.performWithUpdate(this@AnAction, component, "keyboard shortcut", null) }
    })
    val mice = shortcutSet.shortcuts.filterIsInstance<MouseShortcut>()
    val listener = object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        if (mice.any { it.button == e.button && it.clickCount == e.clickCount && (e.modifiersEx and it.modifiers) == it.modifiers }) {
          ActionManager.performWithUpdate(this@AnAction, component, "mouse shortcut", e)
        }
      }
    }
    if (mice.isNotEmpty()) component.addMouseListener(listener)
    if (parentDisposable != null) Disposer.register(parentDisposable) {
      keys.forEach { inputMap.remove(it) }
      component.actionMap.remove(key)
      component.removeMouseListener(listener)
    }
  }

  override fun toString(): String = templatePresentation.text ?: javaClass.name
}

abstract class ActionGroup : AnAction {
  constructor() : super()
  constructor(text: String?, description: String?, icon: Icon?) : super(text, description, icon)

  var isPopup = false

  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>
  override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup : ActionGroup {
  private val children = CopyOnWriteArrayList<AnAction>()

  constructor() : super()
  constructor(vararg actions: AnAction) : super() { children.addAll(actions) }
  constructor(actions: List<AnAction>) : super() { children.addAll(actions) }

  fun add(action: AnAction) { children.add(action) }
  fun addAction(action: AnAction) { children.add(action) }
  fun addFirst(action: AnAction) { children.add(0, action) }
  fun addSeparator() { children.add(Separator.getInstance()) }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()
}

class Separator @JvmOverloads constructor(val text: String? = null) : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) {}

  companion object {
    private val INSTANCE = Separator()
    @JvmStatic fun getInstance(): Separator = INSTANCE
  }
}

interface Toggleable {
  companion object {
    private val SELECTED = Key.create<Boolean>("selected")
    @JvmStatic fun isSelected(presentation: Presentation): Boolean = presentation.getClientProperty(SELECTED) == true
    @JvmStatic fun setSelected(presentation: Presentation, selected: Boolean) = presentation.putClientProperty(SELECTED, selected)
  }
}

abstract class ToggleAction @JvmOverloads constructor(text: String? = null, description: String? = null, icon: Icon? = null) :
  AnAction(text, description, icon), Toggleable {
  abstract fun isSelected(e: AnActionEvent): Boolean
  abstract fun setSelected(e: AnActionEvent, state: Boolean)

  override fun actionPerformed(e: AnActionEvent) {
    val state = !isSelected(e)
    setSelected(e, state)
    Toggleable.setSelected(e.presentation, state)
  }

  override fun update(e: AnActionEvent) = Toggleable.setSelected(e.presentation, isSelected(e))
}

/** Runs [update] of [action] for an event at [place] in the data context of [component]; the event's presentation comes out updated. */
internal fun updatedEvent(action: AnAction, dataContext: DataContext, place: String, inputEvent: InputEvent?): AnActionEvent =
  AnActionEvent(inputEvent, dataContext, place, action.templatePresentation.clone()).also { e ->
    try { action.update(e) } catch (t: Throwable) { com.intellij.openapi.diagnostic.Logger.getInstance(AnAction::class.java).warn(t) }
  }

internal fun contextOf(component: java.awt.Component?): DataContext = DataManager.getInstance().getDataContext(component)
