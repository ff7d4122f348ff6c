// Stand-in for the IntelliJ Platform: the attach-to-process presentation group
package com.intellij.xdebugger.attach

import com.intellij.execution.process.ProcessInfo
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import javax.swing.Icon

interface XAttachProcessPresentationGroup : Comparator<ProcessInfo> {
  fun getOrder(): Int
  fun getGroupName(): String
  fun getItemIcon(project: Project, info: ProcessInfo, dataHolder: UserDataHolder): Icon
  fun getItemDisplayText(project: Project, info: ProcessInfo, dataHolder: UserDataHolder): String
  override fun compare(a: ProcessInfo, b: ProcessInfo): Int = a.pid.compareTo(b.pid)
}
