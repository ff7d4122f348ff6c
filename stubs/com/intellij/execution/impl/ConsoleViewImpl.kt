// Stand-in for the IntelliJ Platform: ConsoleViewImpl, a text pane that shows printed text and a process's output
package com.intellij.execution.impl

import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.awt.BorderLayout
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextPane
import javax.swing.SwingUtilities
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants

open class ConsoleViewImpl(val project: Project, val isViewer: Boolean) : JPanel(BorderLayout()), ConsoleView {
  private val textPane = JTextPane().apply {
    isEditable = false
    font = Font(Font.MONOSPACED, Font.PLAIN, 12)
  }
  private val content = StringBuilder()
  private val deferred = ArrayList<Pair<String, ConsoleViewContentType>>()
  private var paused = false

  init {
    add(JScrollPane(textPane), BorderLayout.CENTER)
  }

  /** All text printed so far (also what is not yet shown). */
  val text: String get() = synchronized(content) { content.toString() }

  override fun print(text: String, contentType: ConsoleViewContentType) {
    synchronized(content) {
      content.append(text)
      if (paused) { deferred.add(text to contentType); return }
    }
    SwingUtilities.invokeLater { append(text, contentType) }
  }

  private fun append(text: String, contentType: ConsoleViewContentType) {
    val attributes = SimpleAttributeSet()
    contentType.color?.let { StyleConstants.setForeground(attributes, it) }
    val document = textPane.styledDocument
    document.insertString(document.length, text, attributes)
    textPane.caretPosition = document.length
  }

  override fun clear() {
    synchronized(content) { content.setLength(0); deferred.clear() }
    SwingUtilities.invokeLater { textPane.text = "" }
  }

  override fun scrollTo(offset: Int) = SwingUtilities.invokeLater { textPane.caretPosition = offset.coerceIn(0, textPane.document.length) }

  override fun attachToProcess(processHandler: ProcessHandler) = processHandler.addProcessListener(object : ProcessAdapter() {
    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
      print(event.text ?: return, ConsoleViewContentType.getConsoleViewType(outputType))
    }
  }, this)

  override fun setOutputPaused(value: Boolean) {
    val toShow = synchronized(content) {
      paused = value
      if (value) return
      deferred.toList().also { deferred.clear() }
    }
    SwingUtilities.invokeLater { toShow.forEach { (text, type) -> append(text, type) } }
  }

  override fun isOutputPaused(): Boolean = paused
  override fun hasDeferredOutput(): Boolean = synchronized(content) { deferred.isNotEmpty() }
  /**
   * The runnable runs on the next event dispatch whether or not output is deferred, whereas the
   * platform console waits until deferred output is flushed.
   */
  override fun performWhenNoDeferredOutput(runnable: Runnable) = SwingUtilities.invokeLater(runnable)
  override fun setHelpId(helpId: String) {}
  /**
   * Filters are dropped in this stub, so printed text is never turned into links, unlike the
   * platform console, which runs each added filter over the output.
   */
  override fun addMessageFilter(filter: Filter) {}
  /**
   * Prints plain output and ignores info, so nothing is clickable; the platform console makes the
   * text a hyperlink that calls info.
   */
  override fun printHyperlink(text: String, info: HyperlinkInfo?) = print(text, ConsoleViewContentType.NORMAL_OUTPUT)
  override fun getContentSize(): Int = synchronized(content) { content.length }
  override fun canPause(): Boolean = true
  override fun createConsoleActions(): Array<AnAction?> = emptyArray()
  override fun allowHeavyFilters() {}
  override fun getComponent(): JComponent = this
  override fun getPreferredFocusableComponent(): JComponent = textPane
  override fun dispose() {}
}
