/*
 * Finds the SourceDebugExtension of a project class and parses it into an SMAPEntry. PSI locates
 * the class in project scope, and the output roots of its module are searched for the compiled
 * .class file. ASM then reads only that file's source attribute. Any failure is logged and yields
 * null.
 */
package com.intellij.profiler.ultimate.jfr

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.OrderEnumerator
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.PathUtil
import java.io.File
import java.util.HashMap
import org.jetbrains.org.objectweb.asm.ClassReader
import org.jetbrains.org.objectweb.asm.ClassVisitor
import org.jetbrains.org.objectweb.asm.Opcodes

/* Extracts SDE information from JVM bytecode. */
class SDEStorage(private val project: Project?) {
  private val cache = HashMap<String, SMAPEntry?>()

  /**
   * getOrPut treats a stored null like a missing key. Only found entries are reused, and classes
   * without an SMAP are searched again on each call.
   */
  internal fun getSMAP(className: String): SMAPEntry? = cache.getOrPut(className) { extractSMAP(className) }

  private fun extractSMAP(className: String): SMAPEntry? {
    try {
      if (project == null) return null

      val files = runReadAction {
        val psiClass = JavaPsiFacade.getInstance(project).findClass(className, GlobalSearchScope.projectScope(project))
        val file = psiClass?.originalElement?.containingFile?.virtualFile ?: return@runReadAction null
        val module = ProjectFileIndex.getInstance(project).getModuleForFile(file) ?: return@runReadAction null
        // Only the compiled output roots of the source's own module are searched, without the SDK,
        // libraries or dependent modules.
        OrderEnumerator.orderEntries(module).withoutSdk().withoutLibraries().withoutDepModules().classes().roots
      } ?: return null

      var bytes: ByteArray? = null
      // For example, a.b.C becomes a/b/C.class with the platform's separator, and the first root
      // holding that file wins.
      val relativePath = PathUtil.toSystemDependentName(className.replace('.', '/') + ".class")
      for (root in files) {
        val classFile = File(root.path, relativePath)
        if (classFile.exists()) {
          bytes = FileUtil.loadFileBytes(classFile)
          break
        }
      }

      if (bytes == null) return null

      var sde: String? = null
      val visitor = object : ClassVisitor(Opcodes.ASM9) {
        override fun visitSource(source: String?, debug: String?) {
          sde = debug
        }
      }

      // Method code and frames are skipped because only the debug string passed to visitSource is
      // needed.
      ClassReader(bytes).accept(visitor, ClassReader.SKIP_FRAMES or ClassReader.SKIP_CODE)
      return sde?.let { SMAPEntry.createFromSDE(it) }
    }
    catch (e: Throwable) {
      LOG.warn("Error during search of SDE for class $className", e)
      return null
    }
  }

  companion object {
    private val LOG = Logger.getInstance(SDEStorage::class.java)
  }
}
