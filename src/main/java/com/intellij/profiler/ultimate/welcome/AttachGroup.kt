/*
 * Builds a dynamic action group whose children are made anew from each event. processProvider
 * picks the target process, and JavaLocalAttachProfilerProvider.profilersFactory gives the
 * profilers for it. Each profiler is wrapped in an action that starts an attach session in the
 * event's project.
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.profiler.api.AttachableTargetProcess
import com.intellij.profiler.api.XLocalAttachProfiler
import com.intellij.profiler.ultimate.JavaLocalAttachProfilerProvider
import com.intellij.profiler.ultimate.profilerMessage

/** "Attach <profiler>" for every available profiler configuration, to the process [processProvider] gives. */
open class AttachGroup(private val processProvider: (AnActionEvent) -> AttachableTargetProcess?) : ActionGroup() {
  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    // With no event, or no process from the provider, the group has no children.
    val process = e?.let(processProvider) ?: return emptyArray()
    return JavaLocalAttachProfilerProvider.profilersFactory(process).map { AttachAction(it) }.toTypedArray()
  }

  /**
   * BGT lets getChildren, and so processProvider and profilersFactory, run on a background thread
   * rather than the UI thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  private class AttachAction(private val profiler: XLocalAttachProfiler) :
    DumbAwareAction(profilerMessage("ui.profiler.welcome.screen.processes.attach", profiler.profilerDisplayName)) {
    init {
      templatePresentation.icon = AllIcons.Actions.Profile
    }

    override fun actionPerformed(e: AnActionEvent) {
      profiler.attachProfilerSession(e.project ?: return)
    }
  }
}
