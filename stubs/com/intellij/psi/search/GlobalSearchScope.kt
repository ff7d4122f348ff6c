// Stand-in for the IntelliJ Platform: GlobalSearchScope
package com.intellij.psi.search

import com.intellij.openapi.project.Project

class GlobalSearchScope private constructor(val project: Project?, val includeLibraries: Boolean) {
  companion object {
    @JvmStatic fun projectScope(project: Project) = GlobalSearchScope(project, false)
    @JvmStatic fun allScope(project: Project) = GlobalSearchScope(project, true)
  }
}
