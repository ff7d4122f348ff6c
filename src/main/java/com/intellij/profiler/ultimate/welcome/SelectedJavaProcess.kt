/*
 * Function object that returns the Java process the tree resolves for an action event, or null
 * when none resolves.
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.profiler.ultimate.JavaTargetProcess

internal class SelectedJavaProcess(private val tree: WelcomeScreenPanel.MyProcessesTree) : (AnActionEvent) -> JavaTargetProcess? {
  override fun invoke(event: AnActionEvent) = tree.getJavaProcess(event)
}
