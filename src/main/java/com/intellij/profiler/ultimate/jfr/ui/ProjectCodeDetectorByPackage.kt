/*
 * Decides whether a profiled Java method call belongs to project code by checking whether any
 * directory of its package lies in project content. preprocess must run for a call's package
 * first: it fills a cache, and the synchronous isInProject only reads that cache, answering false
 * for packages never looked up.
 */
package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.PackageIndex
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.profiler.ultimate.model.BaseJavaMethodCall
import com.intellij.profiler.ultimate.ui.JavaProjectCodeDetector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ProjectCodeDetectorByPackage(private val project: Project) : JavaProjectCodeDetector {

  private val fileIndex: ProjectFileIndex by lazy { ProjectRootManager.getInstance(project).fileIndex }

  /**
   * Maps package name to lookup result and is written only on the EDT inside preprocess.
   */
  private val packageCache = mutableMapOf<String, Boolean>()

  override fun isInProject(node: BaseJavaMethodCall): Boolean {
    // Answers false both for non-project packages and for packages not yet preprocessed.
    return packageCache[node.fullPackageName] ?: false
  }

  override suspend fun preprocess(call: BaseJavaMethodCall) {
    val packageName = call.fullPackageName
    withContext(Dispatchers.EDT) {
      // A package already cached, whether true or false, is not looked up again.
      if (packageName in packageCache) return@withContext
      // The package lookup runs in a read action off the EDT; only the cache is touched on the EDT
      val result = withContext(Dispatchers.Default) {
        readAction {
          PackageIndex.getInstance(project).getDirsByPackageName(packageName, false)
            .anyMatch(fileIndex::isInContent)
        }
      }
      packageCache[packageName] = result
    }
  }
}
