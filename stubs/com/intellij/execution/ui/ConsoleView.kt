// Stand-in for the IntelliJ Platform: ExecutionConsole, ConsoleView, ConsoleViewContentType and RunContentDescriptor
@file:Suppress("INAPPLICABLE_JVM_NAME")

package com.intellij.execution.ui

import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import java.awt.Color
import javax.swing.JComponent

interface ExecutionConsole : Disposable {
  fun getComponent(): JComponent
  fun getPreferredFocusableComponent(): JComponent?

  // property access, as Kotlin has it for the Java getters
  val component: JComponent @JvmName("component") get() = getComponent()
  val preferredFocusableComponent: JComponent? @JvmName("preferredFocusableComponent") get() = getPreferredFocusableComponent()
}

interface ConsoleView : ExecutionConsole {
  fun print(text: String, contentType: ConsoleViewContentType)
  fun clear()
  fun scrollTo(offset: Int)
  fun attachToProcess(processHandler: ProcessHandler)
  fun setOutputPaused(value: Boolean)
  fun isOutputPaused(): Boolean
  fun hasDeferredOutput(): Boolean
  fun performWhenNoDeferredOutput(runnable: Runnable)
  fun setHelpId(helpId: String)
  fun addMessageFilter(filter: Filter)
  fun printHyperlink(text: String, info: HyperlinkInfo?)
  fun getContentSize(): Int
  fun canPause(): Boolean
  fun createConsoleActions(): Array<AnAction?>
  fun allowHeavyFilters()

  val isOutputPaused: Boolean @JvmName("outputPaused") get() = isOutputPaused()
  val contentSize: Int @JvmName("contentSize") get() = getContentSize()
}

class ConsoleViewContentType(val name: String, val color: Color?) {
  override fun toString() = name

  companion object {
    @JvmField val NORMAL_OUTPUT = ConsoleViewContentType("NORMAL_OUTPUT", null)
    /**
     * The content types carry fixed colours in this stub. In the IntelliJ Platform they take their
     * text attributes from the editor colour scheme.
     */
    @JvmField val ERROR_OUTPUT = ConsoleViewContentType("ERROR_OUTPUT", Color(0xC7, 0x22, 0x2D))
    @JvmField val SYSTEM_OUTPUT = ConsoleViewContentType("SYSTEM_OUTPUT", Color(0x80, 0x80, 0x80))

    @JvmStatic fun getConsoleViewType(processOutputType: Key<*>): ConsoleViewContentType = when (processOutputType) {
      ProcessOutputTypes.STDERR -> ERROR_OUTPUT
      ProcessOutputTypes.SYSTEM -> SYSTEM_OUTPUT
      else -> NORMAL_OUTPUT
    }
  }
}

/** What a run shows: its console (and component) and its process. */
open class RunContentDescriptor(
  val executionConsole: ExecutionConsole?,
  val processHandler: ProcessHandler?,
  val component: JComponent,
  val displayName: String?,
) : Disposable {
  override fun dispose() {
    executionConsole?.let(Disposer::dispose)
  }

  override fun toString() = "RunContentDescriptor($displayName)"
}
