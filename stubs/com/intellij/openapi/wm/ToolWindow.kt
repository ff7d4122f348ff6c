// Stand-in for the IntelliJ Platform: ToolWindow, ToolWindowFactory and ToolWindowManager (tool windows registered in
// plugin.xml as <toolWindow id factoryClass>, made by their factory on first request)
package com.intellij.openapi.wm

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.ContentManager
import java.awt.BorderLayout
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.Timer

interface ToolWindow {
  val contentManager: ContentManager
  /** The whole tool window: a title bar over the contents' tabs; it provides the project to the actions inside. */
  val component: JComponent

  fun activate(runnable: Runnable?)
}

interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

open class ToolWindowImpl(val project: Project, val id: String) : ToolWindow {
  override val contentManager = ContentManager()
  init {
    Disposer.register(project, Disposer.newDisposable("ToolWindow $id").also { Disposer.register(it, contentManager) })
  }
  private val balloon = JLabel().apply { isVisible = false; isOpaque = true; border = BorderFactory.createEmptyBorder(4, 8, 4, 8) }

  override val component: JComponent = object : JPanel(BorderLayout()), DataProvider {
    override fun getData(dataId: String): Any? = if (CommonDataKeys.PROJECT.`is`(dataId)) project else null
  }.apply {
    val header = JPanel(BorderLayout()).apply {
      border = BorderFactory.createEmptyBorder(2, 6, 2, 2)
      add(JLabel(id), BorderLayout.WEST)
    }
    add(JPanel(BorderLayout()).apply { add(header, BorderLayout.NORTH); add(balloon, BorderLayout.SOUTH) }, BorderLayout.NORTH)
    add(contentManager.component, BorderLayout.CENTER)
  }

  override fun activate(runnable: Runnable?) {
    component.isVisible = true
    SwingUtilities.getWindowAncestor(component)?.let { if (!it.isVisible) it.isVisible = true; it.toFront() }
    runnable?.run()
    contentManager.selectedContent?.preferredFocusableComponent?.requestFocusInWindow()
  }

  /** Shows [html] under the title for a few seconds. */
  fun showBalloon(type: MessageType, html: String) {
    balloon.text = if (html.startsWith("<html>")) html else "<html>$html</html>"
    balloon.background = type.popupBackground
    balloon.isVisible = true
    component.revalidate()
    // The message is a label under the title, hidden after 8 s, where the platform shows a balloon
    // popup by the tool window.
    Timer(8000) { balloon.isVisible = false; component.revalidate() }.apply { isRepeats = false }.start()
  }
}

open class ToolWindowManager(val project: Project) {
  private val windows = LinkedHashMap<String, ToolWindow>()

  /** The tool window [id]; made (and filled by its factory) the first time. */
  open fun getToolWindow(id: String?): ToolWindow? {
    if (id == null) return null
    val factoryClass: String
    val window = synchronized(windows) {
      windows[id]?.let { return it }
      // Windows are made here on the first getToolWindow call, running the factory right away on
      // the event thread; the platform registers them when the project opens and fills them when
      // first shown.
      val registration = PluginXml.extensions("com.intellij.toolWindow").firstOrNull { it["id"] == id } ?: return null
      factoryClass = registration["factoryClass"] ?: return null
      ToolWindowImpl(project, id).also { windows[id] = it }
    }
    val create = Runnable {
      try {
        PluginXml.instantiate<ToolWindowFactory>(factoryClass).createToolWindowContent(project, window)
      }
      catch (t: Throwable) {
        Logger.getInstance(ToolWindowManager::class.java).error("Cannot create tool window $id", t)
      }
    }
    if (SwingUtilities.isEventDispatchThread()) create.run() else SwingUtilities.invokeAndWait(create)
    return window
  }

  /** Shows [htmlBody] in the tool window (and logs it). */
  open fun notifyByBalloon(toolWindowId: String, type: MessageType, htmlBody: String) {
    Logger.getInstance(ToolWindowManager::class.java).info("$toolWindowId: $htmlBody")
    val window = getToolWindow(toolWindowId) as? ToolWindowImpl ?: return
    SwingUtilities.invokeLater { window.showBalloon(type, htmlBody) }
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
  }
}
