package com.intellij.profiler.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.profiler.commonProfilerMessage
import java.awt.BorderLayout
import java.awt.GridBagLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * A panel whose content is computed on demand: it offers [actionText] as a button, and on a click (or by itself when shown, if
 * autoload is on) runs [loader] in the background and shows the component it makes. [clear] returns it to the button.
 */
class LazyPanel<T : JComponent>(
  private val project: Project,
  private val actionText: String,
  val actionRunAlone: Boolean = true,
  autoLoadEnable: Boolean,
  private val loader: (ProgressIndicator) -> T,
) : JPanel(BorderLayout()), Disposable {
  constructor(project: Project, actionText: String, isAutoloadEnable: Boolean, loader: (ProgressIndicator) -> T) :
    this(project, actionText, true, isAutoloadEnable, loader)

  @get:JvmName("autoloadEnabled")
  val isAutoloadEnable: Boolean = autoLoadEnable

  fun isAutoloadEnable(): Boolean = isAutoloadEnable

  private val button = JButton(actionText).apply { addActionListener { load() } }
  private var indicator: ProgressIndicator? = null
  private var content: T? = null

  init {
    clear()
  }

  override fun setEnabled(enabled: Boolean) {
    super.setEnabled(enabled)
    button.isEnabled = enabled
  }

  override fun addNotify() {
    super.addNotify()
    if (isAutoloadEnable && isEnabled && content == null && indicator == null) loadLater(false)
  }

  /** Loads the content later on the EDT; unless [force]d, only when the panel is enabled and shows no content yet. */
  fun loadLater(force: Boolean) {
    SwingUtilities.invokeLater {
      if (force || (isEnabled && content == null && indicator == null)) load()
    }
  }

  /** Drops the content (and a load in progress) and offers the action again. */
  fun clear() {
    indicator?.cancel()
    indicator = null
    content?.let { if (it is Disposable) Disposer.dispose(it) }
    content = null
    show(JPanel(GridBagLayout()).apply { add(button) })
  }

  private fun load() {
    clear()
    show(JPanel(GridBagLayout()).apply { add(JLabel(commonProfilerMessage("ui.lazy.panel.loading", actionText))) })
    val current = ProgressIndicatorBase()
    indicator = current
    object : Task.Backgroundable(project, actionText, true) {
      private var result: T? = null

      init {
        indicatorFactory = { current }
      }

      override fun run(indicator: ProgressIndicator) {
        result = loader(indicator)
      }

      override fun onSuccess() {
        if (indicator !== current) return
        indicator = null
        val loaded = result!!
        content = loaded
        if (loaded is Disposable) Disposer.register(this@LazyPanel, loaded)
        show(loaded)
      }

      override fun onCancel() {
        if (indicator === current) clear()
      }

      override fun onThrowable(error: Throwable) {
        if (indicator !== current) return
        indicator = null
        show(JPanel(GridBagLayout()).apply { add(JLabel(error.localizedMessage ?: error.toString())) })
      }
    }.queue()
  }

  private fun show(component: JComponent) {
    removeAll()
    add(component, BorderLayout.CENTER)
    revalidate()
    repaint()
  }

  override fun dispose() {
    indicator?.cancel()
  }
}
