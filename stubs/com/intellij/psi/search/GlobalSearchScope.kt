// Stand-in for the IntelliJ Platform: GlobalSearchScope
package com.intellij.psi.search

import com.intellij.openapi.project.Project

class GlobalSearchScope private constructor(val project: Project?) {
  companion object {
    @JvmStatic fun projectScope(project: Project) = GlobalSearchScope(project)
  }
}
