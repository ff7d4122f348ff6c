/*
 * Offers the attach profilers for the selected run tab's process. getAttachableProcess builds the
 * target from the event's pid and the run descriptor's name, or gives null when there is no pid.
 */
package com.intellij.profiler.ultimate.welcome.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.profiler.api.AttachableTargetProcess
import com.intellij.profiler.ultimate.async.TargetProcessBase
import com.intellij.profiler.ultimate.welcome.AttachGroup

/** The profilers that can attach to the process of the selected run tab. */
class RunProfileGroup : AttachGroup(RunTabAttachableProcess)

internal fun getAttachableProcess(e: AnActionEvent?): AttachableTargetProcess? {
  val pid = getProcessPid(e)
  /**
   * A negative pid means there is no process to attach to.
   */
  if (pid < 0) return null
  val descriptor = e?.getData(LangDataKeys.RUN_CONTENT_DESCRIPTOR)
  return TargetProcessBase(pid, descriptor?.displayName ?: "unknown")
}
