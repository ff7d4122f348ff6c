// Stand-in for the IntelliJ Platform: PsiElementListNavigator (no chooser popup: navigates to the first target)
package com.intellij.codeInsight.daemon.impl

import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.psi.NavigatablePsiElement
import javax.swing.ListCellRenderer

object PsiElementListNavigator {
  @JvmStatic
  fun navigateOrCreatePopup(targets: Array<out NavigatablePsiElement>, title: String, findUsagesTitle: String?,
                            listRenderer: ListCellRenderer<*>?, listUpdaterTask: Any?): JBPopup? {
    targets.firstOrNull()?.navigate(true)
    return null
  }
}
