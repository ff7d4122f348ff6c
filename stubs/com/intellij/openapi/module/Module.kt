// Stand-in for the IntelliJ Platform: Module (none are made here)
package com.intellij.openapi.module

import com.intellij.openapi.project.Project

interface Module {
  val name: String
  val project: Project
}
