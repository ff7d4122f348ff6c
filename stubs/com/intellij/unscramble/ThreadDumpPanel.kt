// Stand-in for the IntelliJ Platform: ThreadDumpPanel, a list of the threads of a dump and the selected one's stack trace
package com.intellij.unscramble

import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.ListSelectionModel

/**
 * toolbarActions is ignored and no toolbar is shown in this stub, unlike the platform's
 * ThreadDumpPanel, which puts the given actions in a toolbar beside the thread list.
 */
class ThreadDumpPanel(val project: Project, val consoleView: ConsoleView, toolbarActions: DefaultActionGroup, threadDump: List<ThreadState?>) :
  JPanel(BorderLayout()) {
  val threadDump: List<ThreadState> = threadDump.filterNotNull()
  val threadList = JList(this.threadDump.toTypedArray()).apply {
    selectionMode = ListSelectionModel.SINGLE_SELECTION
    cellRenderer = object : DefaultListCellRenderer() {
      override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, selected: Boolean, focus: Boolean): Component {
        val thread = value as ThreadState
        val text = thread.name + " (" + (thread.javaThreadState ?: thread.state) + ")" +
                   (if (thread.isDeadlocked) " [deadlocked]" else "") +
                   (if (thread.awaitingThreads.isNotEmpty()) " [awaited by ${thread.awaitingThreads.size}]" else "")
        return super.getListCellRendererComponent(list, text, index, selected, focus)
      }
    }
    addListSelectionListener { if (!it.valueIsAdjusting) show(selectedValue) }
  }

  init {
    add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, JScrollPane(threadList), consoleView.component).apply { resizeWeight = 0.3 }, BorderLayout.CENTER)
    if (this.threadDump.isNotEmpty()) threadList.selectedIndex = 0
  }

  private fun show(thread: ThreadState?) {
    consoleView.clear()
    if (thread != null) consoleView.print(thread.stackTrace + "\n", ConsoleViewContentType.NORMAL_OUTPUT)
    consoleView.scrollTo(0)
  }
}
