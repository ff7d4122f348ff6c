// Stand-in for the IntelliJ Platform: ActionManager (the <actions> of plugin.xml), action toolbars and popup menus
package com.intellij.openapi.actionSystem

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.diagnostic.Logger
import org.w3c.dom.Element
import java.awt.Component
import java.awt.FlowLayout
import java.awt.event.InputEvent
import javax.swing.BoxLayout
import javax.swing.JCheckBoxMenuItem
import javax.swing.JComponent
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JSeparator
import javax.swing.SwingConstants
import javax.swing.Timer
import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener

enum class ActionToolbarPosition { TOP, BOTTOM, LEFT, RIGHT }

/**
 * Finds actions by id: those registered in code, and those declared in plugin.xml (`<action>`, `<group>` with nested
 * actions, `<reference ref>`, `<separator/>`, `<add-to-group group-id anchor>`), made on first request.
 */
open class ActionManager {
  private val actions = HashMap<String, AnAction>()
  private val ids = java.util.IdentityHashMap<AnAction, String>()
  private val definitions = HashMap<String, Element>()
  private val children = HashMap<String, MutableList<String?>>() // null: a separator
  private val contributions = HashMap<String, MutableList<Pair<String, Boolean>>>() // group id -> (action id, first)

  init {
    // This stub knows only the actions declared in the plug-in's plugin.xml. It has none of the
    // platform's own actions or groups, so getAction with a platform id gives null unless the
    // plug-in adds to that group, whereas the real ActionManager returns the registered platform
    // action.
    for (section in PluginXml.document.documentElement.elements().filter { it.tagName == "actions" }) {
      section.elements().forEach { collect(it, null) }
    }
  }

  private fun Element.elements(): List<Element> = (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()

  private fun collect(element: Element, parent: String?) {
    when (element.tagName) {
      "action", "group" -> {
        val id = element.getAttribute("id").ifEmpty { element.getAttribute("class") }.ifEmpty { "group${definitions.size}" }
        definitions[id] = element
        if (parent != null) children.getOrPut(parent) { ArrayList() }.add(id)
        for (child in element.elements()) {
          if (child.tagName == "add-to-group") {
            // This stub recognizes only the anchor "first". The anchors "last", "before" and
            // "after" (with relative-to-action) all append at the end, whereas the platform places
            // before and after relative to the named action.
            contributions.getOrPut(child.getAttribute("group-id")) { ArrayList() }.add(id to (child.getAttribute("anchor") == "first"))
          }
          else if (element.tagName == "group") collect(child, id)
        }
      }
      "reference" -> if (parent != null) children.getOrPut(parent) { ArrayList() }.add(element.getAttribute("ref").ifEmpty { element.getAttribute("id") })
      "separator" -> if (parent != null) children.getOrPut(parent) { ArrayList() }.add(null)
    }
  }

  fun getAction(id: String): AnAction? {
    synchronized(this) { actions[id]?.let { return it } }
    val element = definitions[id]
    val action = when {
      element != null -> try { create(element) } catch (t: Throwable) { LOG.error("Cannot create action $id", t); return null }
      // This stub makes a new empty group holding only the plug-in's contributions, whereas in the
      // platform the group also holds its own platform actions.
      id in contributions -> DefaultActionGroup() // a platform group the plug-in adds to
      else -> return null
    }
    synchronized(this) {
      actions[id]?.let { return it }
      actions[id] = action
      ids[action] = id
    }
    if (action is DefaultActionGroup) {
      val added = contributions[id].orEmpty()
      added.filter { it.second }.reversed().forEach { (child, _) -> getAction(child)?.let(action::addFirst) }
      children[id].orEmpty().forEach { child -> if (child == null) action.addSeparator() else getAction(child)?.let(action::add) }
      added.filter { !it.second }.forEach { (child, _) -> getAction(child)?.let(action::add) }
    }
    return action
  }

  private fun create(element: Element): AnAction {
    val className = element.getAttribute("class")
    val action: AnAction = if (className.isEmpty()) DefaultActionGroup() else PluginXml.instantiate(className)
    val key = "${element.tagName}.${element.getAttribute("id")}"
    with(action.templatePresentation) {
      if (text == null) text = element.getAttribute("text").ifEmpty { message("$key.text") }
      if (description == null) description = element.getAttribute("description").ifEmpty { message("$key.description") }
    }
    if (action is ActionGroup && element.getAttribute("popup") == "true") action.isPopup = true
    return action
  }

  /** [key] from the plug-in's `<resource-bundle>`s, if there. */
  private fun message(key: String): String? = PluginXml.document.getElementsByTagName("resource-bundle").let { list ->
    (0 until list.length).firstNotNullOfOrNull { i ->
      try { java.util.ResourceBundle.getBundle(list.item(i).textContent.trim()).getString(key) } catch (_: java.util.MissingResourceException) { null }
    }
  }

  @Synchronized fun getId(action: AnAction): String? = ids[action]

  open fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean): ActionToolbar = ActionToolbar(place, group, horizontal)

  open fun createActionPopupMenu(place: String, group: ActionGroup): ActionPopupMenu = ActionPopupMenu(place, group)

  companion object {
    private val LOG = Logger.getInstance(ActionManager::class.java)
    private val shared by lazy { ActionManager() }

    @JvmStatic fun getInstance(): ActionManager = shared

    /** Updates [action] in [context] and performs it when enabled; returns whether it was performed. */
    @JvmStatic
    fun performWithUpdate(action: AnAction, component: Component?, place: String, inputEvent: InputEvent?,
                          context: DataContext = contextOf(component)): Boolean {
      val e = updatedEvent(action, context, place, inputEvent)
      if (!e.presentation.isEnabled || !e.presentation.isVisible) return false
      action.actionPerformed(e)
      return true
    }
  }
}

/** A row (or column) of buttons for the actions of a group; non-popup subgroups are inlined, popup ones open a menu. */
open class ActionToolbar(val place: String, val actionGroup: ActionGroup, val horizontal: Boolean) {
  /** The component whose data context the actions are updated and performed in (default: the toolbar itself). */
  @set:JvmName("setTargetComponentValue") var targetComponent: JComponent? = null
  private var shown: List<AnAction> = emptyList()

  val component: JComponent = object : JPanel() {
    private val timer = Timer(500) { updateActionsImmediately() }
    override fun addNotify() { super.addNotify(); updateActionsImmediately(); timer.start() }
    override fun removeNotify() { timer.stop(); super.removeNotify() }
  }.apply {
    layout = if (horizontal) FlowLayout(FlowLayout.LEFT, 2, 0) else BoxLayout(this, BoxLayout.Y_AXIS)
    isOpaque = false
  }

  init { updateActionsImmediately() }

  fun setTargetComponent(component: JComponent?) { targetComponent = component }

  val dataContext: DataContext get() = contextOf(targetComponent ?: component)

  val actions: List<AnAction> get() = shown.filter { it !is Separator }

  private fun flatten(group: ActionGroup, context: DataContext, into: MutableList<AnAction>) {
    val e = updatedEvent(group, context, place, null)
    for (child in group.getChildren(e)) {
      if (child is ActionGroup && !child.isPopup) {
        if (updatedEvent(child, context, place, null).presentation.isVisible) flatten(child, context, into)
      }
      else into.add(child)
    }
  }

  /** Rebuilds the buttons when the actions changed and refreshes their presentations. */
  fun updateActionsImmediately() {
    val context = dataContext
    val now = ArrayList<AnAction>().also { flatten(actionGroup, context, it) }
    if (now != shown) {
      shown = now
      component.removeAll()
      for (action in now) {
        component.add(if (action is Separator) JSeparator(if (horizontal) SwingConstants.VERTICAL else SwingConstants.HORIZONTAL).apply {
                        preferredSize = if (horizontal) java.awt.Dimension(3, 20) else java.awt.Dimension(20, 3) }
                      else ActionButton(action, action.templatePresentation.clone(), place, null).also {
                        it.dataContextProvider = { dataContext }
                        if (!horizontal) it.maximumSize = java.awt.Dimension(Int.MAX_VALUE, it.preferredSize.height)
                      })
      }
      component.revalidate()
    }
    component.components.filterIsInstance<ActionButton>().forEach { it.update() }
    component.repaint()
  }
}

/** A real popup menu of a group's actions, updated each time it is shown, in the data context of the invoker. */
class ActionPopupMenu @JvmOverloads constructor(val place: String, val actionGroup: ActionGroup, private val context: DataContext? = null) {
  @set:JvmName("setTargetComponentValue") var targetComponent: JComponent? = null

  val component: JPopupMenu = JPopupMenu().also { menu ->
    menu.addPopupMenuListener(object : PopupMenuListener {
      override fun popupMenuWillBecomeVisible(e: PopupMenuEvent) {
        menu.removeAll()
        fill(menu, actionGroup, context ?: contextOf(targetComponent ?: menu.invoker))
        if (menu.componentCount == 0) menu.add(JMenuItem("(empty)").apply { isEnabled = false })
      }
      override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent) {}
      override fun popupMenuCanceled(e: PopupMenuEvent) {}
    })
  }

  fun setTargetComponent(component: JComponent?) { targetComponent = component }

  private fun fill(menu: JComponent, group: ActionGroup, context: DataContext) {
    for (child in group.getChildren(updatedEvent(group, context, place, null))) {
      if (child is Separator) {
        if (menu.componentCount > 0 && menu.getComponent(menu.componentCount - 1) !is JPopupMenu.Separator) menu.add(JPopupMenu.Separator())
        continue
      }
      val e = updatedEvent(child, context, place, null)
      if (!e.presentation.isVisible) continue
      val text = e.presentation.text ?: ""
      if (child is ActionGroup) {
        if (child.isPopup) menu.add(JMenu(text).also { fill(it, child, context); it.isEnabled = e.presentation.isEnabled })
        else fill(menu, child, context)
        continue
      }
      val item = if (child is Toggleable) JCheckBoxMenuItem(text, Toggleable.isSelected(e.presentation)) else JMenuItem(text)
      item.icon = e.presentation.icon
      item.toolTipText = e.presentation.description?.takeIf { it.isNotEmpty() }
      item.isEnabled = e.presentation.isEnabled
      item.addActionListener { child.actionPerformed(AnActionEvent(null, context, place, e.presentation)) }
      menu.add(item)
    }
    while (menu.componentCount > 0 && menu.getComponent(menu.componentCount - 1) is JPopupMenu.Separator) menu.remove(menu.componentCount - 1)
  }
}
