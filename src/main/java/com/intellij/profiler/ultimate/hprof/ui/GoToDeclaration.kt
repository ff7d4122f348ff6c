/*
 * Adds a profiler toolbar action that jumps from a heap-dump view to matching source declarations.
 * Subclasses supply the targets through createNavigatables, which actionPerformed calls inside a
 * cancellable background task under a read action. If no targets come back, a warning balloon is
 * shown; otherwise the UI thread either navigates or shows a chooser popup placed by
 * getPopupPoint.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.codeInsight.daemon.impl.PsiElementListNavigator
import com.intellij.icons.AllIcons
import com.intellij.ide.util.DefaultPsiElementCellRenderer
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.progress.PerformInBackgroundOption
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.profiler.ProfilerToolWindowManager
import com.intellij.profiler.commonProfilerMessage
import com.intellij.psi.NavigatablePsiElement
import com.intellij.ui.awt.RelativePoint

abstract class GoToDeclaration : AnAction(
  commonProfilerMessage("ui.action.jump"),
  "",
  AllIcons.Actions.EditSource
) {

  init {
    // Reuses the keyboard shortcut of the platform's EditSource action when it is registered;
    // otherwise the action keeps no shortcut.
    ActionManager.getInstance().getAction("EditSource")?.let {
      copyShortcutFrom(it)
    }
  }

  /**
   * Runs off the UI thread under a read lock; an empty array leads to the not-found warning.
   */
  abstract fun createNavigatables(project: Project): Array<NavigatablePsiElement>

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project!!
    object : Task.Backgroundable(
      project,
      commonProfilerMessage("ui.action.navigate"),
      true,
      PerformInBackgroundOption.ALWAYS_BACKGROUND
    ) {
      override fun run(indicator: ProgressIndicator) {
        val navigatables = ReadAction.compute<Array<NavigatablePsiElement>, RuntimeException> {
          createNavigatables(project)
        }
        // The task is cancellable, so user cancellation stops it here before any balloon or popup
        // appears.
        indicator.checkCanceled()
        if (navigatables.isEmpty()) {
          ProfilerToolWindowManager.getInstance(project).showWarningBalloon(
            commonProfilerMessage("profiler.declarationNotFound")
          )
        }
        else {
          // Popups must be built on the event dispatch thread, so the result is handed off from
          // the background task.
          ApplicationManager.getApplication().invokeLater {
            PsiElementListNavigator.navigateOrCreatePopup(
              navigatables,
              commonProfilerMessage("profiler.selectOverload"),
              null,
              DefaultPsiElementCellRenderer(),
              null
            )?.show(getPopupPoint(e))
          }
        }
      }
    }.queue()
  }

  /**
   * Subclasses can override this to anchor the popup elsewhere.
   */
  open fun getPopupPoint(e: AnActionEvent): RelativePoint {
    return JBPopupFactory.getInstance().guessBestPopupLocation(e.dataContext)
  }
}
