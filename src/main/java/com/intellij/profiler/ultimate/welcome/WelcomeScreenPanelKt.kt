package com.intellij.profiler.ultimate.welcome

import com.intellij.profiler.CommonProfilerUISettings
import com.intellij.profiler.ui.BACKGROUND
import com.intellij.profiler.ultimate.JavaTargetProcess
import com.intellij.ui.ColorUtil
import com.intellij.ui.ComponentUtil
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBTreeTable
import com.intellij.util.ui.JBUI

import java.awt.Color

import javax.swing.JTable

private val highlightColor = JBColor.lazy {
  getHoverColor().let { ColorUtil.toAlpha(it, (it.alpha * 0.5).toInt()) }
}

internal fun getBackgroundColor(process: MyProcess?, isSelected: Boolean): Color {
  return if (!isSelected && process != null && CommonProfilerUISettings.getInstance().state.processOptions.highlightIdeProcesses
    && (process.isCurrentProcess || process.isStartedFromCurrentProcess)
  ) highlightColor
  else if (isSelected) getHoverColor()
  else BACKGROUND
}

internal fun getHoverColor(): Color {
  return if (ExperimentalUI.isNewUI()) JBUI.CurrentTheme.List.Tag.BACKGROUND
  else JBUI.CurrentTheme.Table.Hover.background(true)
}

internal fun getProcessForRow(table: JTable, row: Int): MyProcess? {
  return ComponentUtil.getParentOfType(JBTreeTable::class.java, table)?.tree?.getPathForRow(row)?.lastPathComponent as? MyProcess
}

private val ideProcessList = setOf(
  "jetbrains-toolbox",
  "jetbrains-toolbox.exe",
  "idea",
  "idea.exe",
  "idea64.exe",
  "org.jetbrains.kotlin.daemon.KotlinCompileDaemon",
  "org.jetbrains.jps.cmdline.Launcher",
  "org.jetbrains.idea.maven.server.RemoteMavenServer36",
  "com.intellij.maven.server.m40.RemoteMavenServer40",
  "org.gradle.launcher.daemon.bootstrap.GradleDaemon",
)

internal fun isIdeProcess(process: JavaTargetProcess) = process.fullName in ideProcessList

@JvmName("getProcessForRowExt")
internal fun JTable.getProcessForRow(row: Int): MyProcess? = getProcessForRow(this, row)
