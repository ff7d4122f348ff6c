/*
 * Builds the Swing panels for a profiling result and for a running profiler session.
 * ProfilerDumpPanel puts the component its data creates in the center. Above it goes a strip with
 * an HTML header, optional live bars, and a Compare With button shown only for a call tree view.
 * ProfilerProcessPanel subscribes to its process in init and redraws a status line on each state.
 * On DataReady it swaps in a new ProfilerDumpPanel that is disposed with it, and dispose
 * unsubscribes.
 */
package com.intellij.profiler

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.profiler.api.Attached
import com.intellij.profiler.api.DataReady
import com.intellij.profiler.api.Inactive
import com.intellij.profiler.api.ParsingData
import com.intellij.profiler.api.ProfilerData
import com.intellij.profiler.api.ProfilerError
import com.intellij.profiler.api.ProfilerProcess
import com.intellij.profiler.api.ProfilerState
import com.intellij.profiler.api.ReadingData
import com.intellij.profiler.api.Terminated
import com.intellij.profiler.diff.showCompareWithMenu
import com.intellij.profiler.ui.MainCallTreeDataComponent
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.io.File
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants

/**
 * Shows a profiling result: the view [data] makes (its call trees and the tabs it adds), under an optional header.
 * [snapshotFile] is the dump it was read from, if any.
 */
class ProfilerDumpPanel(
  val project: Project,
  val data: ProfilerData,
  val snapshotFile: File?,
  val fileExtension: String? = snapshotFile?.extension,
  customLiveBars: JComponent? = null,
  customHeader: String? = null,
  customDescription: String? = null
) : JPanel(BorderLayout()), Disposable {
  /**
   * Declared before init, so it is built before the init block and callTrees read it.
   */
  private val view = data.createComponent(project, this)

  /** The call trees shown, if the result is made of them: what "Compare With..." compares. */
  val callTrees: MainCallTreeDataComponent? get() = view as? MainCallTreeDataComponent

  init {
    // Header and description joined by a line break: "Sampling" and "5 s" give "Sampling<br>5 s".
    // With neither, no label is added.
    val header = listOfNotNull(customHeader, customDescription).joinToString("<br>")
    val compare = callTrees?.let { JButton(commonProfilerMessage("profiler.compare.with")).apply { addActionListener { showCompareWithMenu(this@ProfilerDumpPanel, this) } } }
    if (header.isNotEmpty() || customLiveBars != null || compare != null) {
      add(JPanel(BorderLayout()).apply {
        if (header.isNotEmpty()) add(JLabel("<html>$header</html>"), BorderLayout.CENTER)
        if (customLiveBars != null) add(customLiveBars, BorderLayout.SOUTH)
        if (compare != null) add(compare, BorderLayout.EAST)
      }, BorderLayout.NORTH)
    }
    add(view, BorderLayout.CENTER)
  }

  override fun dispose() = Unit
}

/**
 * Shows a profiler session: what it is doing (with a button to stop it while it profiles) and then its result
 * in a [ProfilerDumpPanel], or its error.
 */
class ProfilerProcessPanel(val project: Project, private val process: ProfilerProcess<*>) : JPanel(BorderLayout()), Disposable {
  private val status = JLabel("", SwingConstants.CENTER)
  private val stopButton = JButton(commonProfilerMessage("profiler.stop.and.show.results"))
  /** The result, once it is shown. */
  var dumpPanel: ProfilerDumpPanel? = null
    private set
  /**
   * Kept in a field so dispose removes the same listener instance that init added.
   */
  private val listener: (ProfilerState, ProfilerState) -> Unit = { _, newState -> update(newState) }

  init {
    stopButton.addActionListener {
      stopButton.isEnabled = false
      // Stopping runs on a pooled thread, off the EDT; the button stays disabled until the next
      // update enables it again.
      ApplicationManager.getApplication().executeOnPooledThread { process.stop() }
    }
    add(JPanel(FlowLayout(FlowLayout.CENTER)).apply { add(status); add(stopButton) }, BorderLayout.NORTH)
    process.addStateChangedListener(listener)
    // Draws the current state at once instead of waiting for the first change.
    update(process.state)
  }

  fun getProfilerProcess(): ProfilerProcess<*> = process

  private fun update(state: ProfilerState) {
    val name = process.targetProcess.fullName
    // Visible only while attached and when the process can be stopped.
    stopButton.isVisible = state == Attached && process.canBeStopped()
    stopButton.isEnabled = true
    status.text = when (state) {
      Attached -> commonProfilerMessage("profiler.state.attached", name)
      Inactive -> commonProfilerMessage("profiler.state.inactive", name)
      ReadingData, ParsingData -> commonProfilerMessage("profiler.state.reading", name)
      is ProfilerError -> "<html>${commonProfilerMessage("profiler.state.error", name)}<br>${state.reason}</html>"
      Terminated -> commonProfilerMessage("profiler.state.terminated", name)
      else -> ""
    }
    if (state is DataReady) {
      // Any earlier result panel is removed and disposed first, so a second DataReady leaves a
      // single result shown.
      dumpPanel?.let { remove(it); Disposer.dispose(it) }
      val file = (process as? FileBasedProfilerProcess<*>)?.dumpFileWhenTargetProcessFinished
      // The dump file is passed only if it exists as a file; otherwise the panel has no snapshot
      // file.
      val panel = ProfilerDumpPanel(project, state.data, file?.takeIf { it.isFile })
      Disposer.register(this, panel)
      dumpPanel = panel
      status.text = ""
      add(panel, BorderLayout.CENTER)
    }
    revalidate()
    repaint()
  }

  override fun dispose() {
    // Unhooks from the process; the result panel goes with this panel through its registration
    // under it.
    process.removeStateChangedListener(listener)
  }
}
