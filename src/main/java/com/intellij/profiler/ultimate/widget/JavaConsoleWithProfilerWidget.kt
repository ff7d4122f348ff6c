/*
 * Decorates a ConsoleView by forwarding every console call to the wrapped console while choosing
 * what to display: either that console alone or a splitter with the console beside a profiler
 * widget panel. The panel is created in init when a profiler process is passed in, or later
 * through initProcess. Both paths register the panel for disposal with this wrapper, which also
 * owns the wrapped console. Disposing the wrapper removes its binding from the project's
 * JavaProfilerConsoleWidgetManager.
 */
package com.intellij.profiler.ultimate.widget

import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.util.Disposer
import com.intellij.profiler.ultimate.JavaProfilerProcess
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.components.JBPanelWithEmptyText
import javax.swing.JComponent

/**
 * A console that wraps another console and displays a profiler widget for a specified [profilerProcess].
 */
class JavaConsoleWithProfilerWidget(
  private val console: ConsoleView,
  val configuration: RunConfigurationBase<*>,
  profilerProcess: JavaProfilerProcess<*>?,
) : ConsoleView {
  /**
   * Stays null until a profiler process is supplied; getComponent uses it to pick the layout.
   */
  var panel: JBPanelWithEmptyText? = null
    private set

  /**
   * Built once, on the first getComponent call made while panel is non-null, so the splitter holds
   * the panel present at that moment.
   */
  private val myComponent by lazy {
    // PROPORTION_KEY persists the divider position under that key; 0.5f is the initial even split.
    OnePixelSplitter(PROPORTION_KEY, 0.5f).apply {
      firstComponent = console.component
      secondComponent = panel
    }
  }

  init {
    if (profilerProcess != null) panel = createPanel(profilerProcess)
    // Makes the wrapped console a child of this wrapper, so disposing the wrapper also disposes
    // the console.
    Disposer.register(this, console)
  }

  override fun addMessageFilter(filter: Filter) {
    console.addMessageFilter(filter)
  }

  override fun allowHeavyFilters() {
    console.allowHeavyFilters()
  }

  override fun attachToProcess(processHandler: ProcessHandler) {
    console.attachToProcess(processHandler)
  }

  override fun canPause(): Boolean {
    return console.canPause()
  }

  override fun clear() {
    console.clear()
  }

  override fun createConsoleActions(): Array<AnAction?> {
    return console.createConsoleActions()
  }

  override fun getContentSize(): Int {
    return console.contentSize
  }

  override fun getPreferredFocusableComponent(): JComponent? {
    return console.preferredFocusableComponent
  }

  override fun hasDeferredOutput(): Boolean {
    return console.hasDeferredOutput()
  }

  override fun isOutputPaused(): Boolean {
    return console.isOutputPaused
  }

  override fun performWhenNoDeferredOutput(runnable: Runnable) {
    console.performWhenNoDeferredOutput(runnable)
  }

  override fun print(text: String, contentType: ConsoleViewContentType) {
    console.print(text, contentType)
  }

  override fun printHyperlink(text: String, info: HyperlinkInfo?) {
    console.printHyperlink(text, info)
  }

  override fun scrollTo(offset: Int) {
    console.scrollTo(offset)
  }

  override fun setHelpId(helpId: String) {
    console.setHelpId(helpId)
  }

  override fun setOutputPaused(value: Boolean) {
    console.setOutputPaused(value)
  }

  override fun getComponent(): JComponent {
    // Without a panel there is nothing to split, so the plain console is shown.
    return if (panel == null) console.component else myComponent
  }

  /**
   * Each call creates and registers a new panel, replacing the field's previous value.
   */
  fun initProcess(profilerProcess: JavaProfilerProcess<*>) {
    panel = createPanel(profilerProcess)
  }

  private fun createPanel(profilerProcess: JavaProfilerProcess<*>): JavaProfilerWidgetPanel {
    val panel = JavaProfilerWidgetPanel(configuration, profilerProcess)
    Disposer.register(this, panel)
    return panel
  }

  override fun dispose() {
    // Only unbinding happens here; Disposer disposes the registered children, the console and
    // panels.
    JavaProfilerConsoleWidgetManager.getInstance(configuration.project).removeConsole(this)
  }

  companion object {
    private const val PROPORTION_KEY = "UltimateProfiler.RunWidget.Splitter.Proportion"
  }
}
