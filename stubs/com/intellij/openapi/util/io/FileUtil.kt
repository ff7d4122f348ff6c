// Stand-in for the IntelliJ Platform: FileUtil
package com.intellij.openapi.util.io

import com.intellij.openapi.application.ApplicationManager
import java.io.File
import java.nio.file.Files

object FileUtil {
  @JvmStatic fun getTempDirectory(): String = System.getProperty("java.io.tmpdir")

  @JvmStatic @JvmOverloads
  fun createTempFile(prefix: String, suffix: String?, deleteOnExit: Boolean = false): File =
    createTempFile(File(getTempDirectory()), prefix, suffix, true, deleteOnExit)

  @JvmStatic @JvmOverloads
  fun createTempFile(dir: File, prefix: String, suffix: String?, create: Boolean = true, deleteOnExit: Boolean = true): File {
    dir.mkdirs()
    val file = File.createTempFile(prefix.padEnd(3, '_'), suffix, dir)
    if (!create) file.delete()
    if (deleteOnExit) file.deleteOnExit()
    return file
  }

  /**
   * Here the suffix is joined to the prefix ahead of the random part, whereas the IDE's FileUtil
   * puts the suffix after it, at the end of the name.
   */
  @JvmStatic @JvmOverloads
  fun createTempDirectory(prefix: String, suffix: String?, deleteOnExit: Boolean = false): File =
    Files.createTempDirectory(prefix + (suffix ?: "")).toFile().also { if (deleteOnExit) it.deleteOnExit() }

  @JvmStatic fun loadFile(file: File): String = file.readText()
  @JvmStatic fun loadFileBytes(file: File): ByteArray = file.readBytes()

  /** Deletes on a pooled thread. */
  @JvmStatic fun asyncDelete(file: File) { ApplicationManager.getApplication().executeOnPooledThread { file.deleteRecursively() } }

  /** Keeps letters, digits and `_-.` and replaces anything else with `_`. */
  @JvmStatic fun sanitizeFileName(name: String): String = name.replace(Regex("[^\\p{L}\\p{N}_.\\-]"), "_")

  /** `dir/prefix.ext`, or `dir/prefix1.ext`, `dir/prefix2.ext`, ..., whichever does not exist yet. */
  @JvmStatic fun findSequentNonexistentFile(dir: File, prefix: String, extension: String): File {
    val ext = if (extension.isEmpty()) "" else ".$extension"
    var i = 0
    while (true) {
      val file = File(dir, prefix + (if (i == 0) "" else i.toString()) + ext)
      if (!file.exists()) return file
      i++
    }
  }
}
