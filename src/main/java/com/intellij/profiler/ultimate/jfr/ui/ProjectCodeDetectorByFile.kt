/*
 * Tells whether a Java method call's source file belongs to the project content, resolving the
 * file once per distinct call and remembering the answer.
 */
package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.profiler.ultimate.model.BaseJavaMethodCall
import com.intellij.profiler.ultimate.ui.JavaProjectCodeDetector

internal class ProjectCodeDetectorByFile(private val project: Project) : JavaProjectCodeDetector {
  private val fileIndex: ProjectFileIndex by lazy { ProjectRootManager.getInstance(project).fileIndex }
  private val cache: MutableMap<BaseJavaMethodCall, Boolean> = mutableMapOf()

  override fun isInProject(node: BaseJavaMethodCall): Boolean {
    return cache.computeIfAbsent(node) {
      val file = it.findVirtualFile(project)
      // A call whose file cannot be found counts as outside the project, and that false result is
      // cached too.
      file != null && fileIndex.isInContent(file)
    }
  }
}
