// Stand-in for the IntelliJ Platform: project roots; the project's content is its folder, its SDK the running JDK
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Query
import java.nio.file.Files
import java.nio.file.Paths

open class ProjectRootManager(val project: Project) {
  open val projectSdk: Sdk? get() = Sdk.current
  open val fileIndex: ProjectFileIndex get() = ProjectFileIndex.getInstance(project)

  companion object {
    @JvmStatic fun getInstance(project: Project): ProjectRootManager = project.getService(ProjectRootManager::class.java)
  }
}

open class ProjectFileIndex(val project: Project) {
  private val base = project.basePath?.let { Paths.get(it) }

  /** Under the project folder. */
  open fun isInContent(file: VirtualFile): Boolean = base != null && file.toNioPath().toAbsolutePath().startsWith(base)
  /**
   * Always null here, because no modules exist; IntelliJ gives the module whose content holds the
   * file.
   */
  open fun getModuleForFile(file: VirtualFile): Module? = null

  companion object {
    @JvmStatic fun getInstance(project: Project): ProjectFileIndex = project.getService(ProjectFileIndex::class.java)
  }
}

open class PackageIndex(val project: Project) {
  /**
   * A fixed list of folder names replaces the source roots that IntelliJ reads from the project's
   * modules. Here includeLibrarySources has no effect.
   */
  private val sourceRoots = listOf("src", "src/main/java", "src/main/kotlin", "src/test/java", "src/test/kotlin")

  /** The folders of the package under the project's usual source roots. */
  open fun getDirsByPackageName(packageName: String, includeLibrarySources: Boolean): Query<VirtualFile> {
    val base = project.basePath ?: return Query.of(emptyList())
    val relative = packageName.replace('.', '/')
    return Query.of(sourceRoots.map { Paths.get(base, it, relative) }.filter { Files.isDirectory(it) }
                      .mapNotNull { LocalFileSystem.getInstance().findFileByNioFile(it) })
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): PackageIndex = project.getService(PackageIndex::class.java)
  }
}

/** No modules here: enumerates nothing. */
open class OrderEnumerator {
  fun withoutSdk(): OrderEnumerator = this
  fun withoutLibraries(): OrderEnumerator = this
  fun withoutDepModules(): OrderEnumerator = this
  fun classes(): OrderRootsEnumerator = OrderRootsEnumerator()
  fun sources(): OrderRootsEnumerator = OrderRootsEnumerator()

  companion object {
    @JvmStatic fun orderEntries(module: Module): OrderEnumerator = OrderEnumerator()
    @JvmStatic fun orderEntries(project: Project): OrderEnumerator = OrderEnumerator()
  }
}

open class OrderRootsEnumerator {
  val roots: Array<VirtualFile> get() = emptyArray()
}
