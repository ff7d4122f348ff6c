// Stand-in for the IntelliJ Platform: Content, ContentManager (the contents of a tool window, shown as tabs, closeable
// ones with a close button) and ContentFactory
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTabbedPane

open class Content(val component: JComponent?, displayName: String?, val isLockable: Boolean) : UserDataHolderBase(), Disposable {
  var displayName: String? = displayName
    set(value) { field = value; manager?.updateTab(this) }
  /**
   * Changing description, icon or isCloseable after the content was added does not redraw its tab
   * here, unlike the platform, where the tab follows these properties; only displayName updates
   * it.
   */
  var description: String? = null
  var icon: Icon? = null
  var isCloseable = true
  var preferredFocusableComponent: JComponent? = component
  var manager: ContentManager? = null

  override fun dispose() = Unit
}

open class ContentManager : Disposable {
  private val list = ArrayList<Content>()
  private val tabs = JTabbedPane()
  /** As in IntelliJ, only the selected content's component is in the hierarchy: it is added back when its tab is selected again. */
  private val shown = JPanel(BorderLayout())
  val component: JComponent = JPanel(BorderLayout()).apply { add(tabs, BorderLayout.NORTH); add(shown) }

  val contents: Array<Content> get() = list.toTypedArray()
  val contentCount: Int get() = list.size
  val selectedContent: Content? get() = list.getOrNull(tabs.selectedIndex)

  init {
    tabs.addChangeListener {
      val selected = selectedContent?.component
      if (shown.components.singleOrNull() !== selected) {
        shown.removeAll()
        selected?.let { shown.add(it) }
        shown.revalidate()
        shown.repaint()
      }
    }
  }

  @JvmOverloads fun addContent(content: Content, index: Int = list.size) {
    val i = index.coerceIn(0, list.size)
    list.add(i, content)
    content.manager = this
    tabs.insertTab(content.displayName, content.icon, null, content.description, i)
    updateTab(content)
  }

  internal fun updateTab(content: Content) {
    val i = list.indexOf(content).takeIf { it >= 0 } ?: return
    tabs.setTitleAt(i, content.displayName)
    tabs.setTabComponentAt(i, JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
      isOpaque = false
      add(JLabel(content.displayName, content.icon, JLabel.LEADING))
      if (content.isCloseable) add(JButton("×").apply {
        isBorderPainted = false; isContentAreaFilled = false; margin = java.awt.Insets(0, 2, 0, 2)
        addActionListener { removeContent(content, true) }
      })
    })
  }

  /**
   * No content manager listeners exist or are notified in this stub, unlike the platform's
   * ContentManager, which reports each removal to its listeners.
   */
  fun removeContent(content: Content, dispose: Boolean): Boolean {
    val i = list.indexOf(content).takeIf { it >= 0 } ?: return false
    list.removeAt(i)
    tabs.removeTabAt(i)
    content.manager = null
    if (dispose) Disposer.dispose(content)
    return true
  }

  @JvmOverloads fun setSelectedContent(content: Content, requestFocus: Boolean = false) {
    val i = list.indexOf(content).takeIf { it >= 0 } ?: return
    tabs.selectedIndex = i
    if (requestFocus) content.preferredFocusableComponent?.requestFocusInWindow()
  }

  fun findContent(displayName: String?): Content? = list.firstOrNull { it.displayName == displayName }

  override fun dispose() = list.toList().forEach { removeContent(it, true) }
}

open class ContentFactory {
  fun createContent(component: JComponent?, displayName: String?, isLockable: Boolean): Content = Content(component, displayName, isLockable)

  companion object {
    private val INSTANCE = ContentFactory()
    @JvmStatic fun getInstance(): ContentFactory = INSTANCE
  }
}
