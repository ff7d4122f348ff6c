/*
 * Wraps getAttachableProcess in a singleton function object, so it can be passed wherever an
 * (AnActionEvent?) -> AttachableTargetProcess? is expected.
 */
package com.intellij.profiler.ultimate.welcome.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.profiler.api.AttachableTargetProcess

internal object RunTabAttachableProcess : (AnActionEvent?) -> AttachableTargetProcess? {
  override fun invoke(e: AnActionEvent?): AttachableTargetProcess? {
    return getAttachableProcess(e)
  }
}
