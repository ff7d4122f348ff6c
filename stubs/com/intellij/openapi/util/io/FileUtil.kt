// Stand-in for the IntelliJ Platform: FileUtil
package com.intellij.openapi.util.io

import com.intellij.openapi.application.ApplicationManager
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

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

  @JvmStatic @JvmOverloads
  fun createTempDirectory(prefix: String, suffix: String?, deleteOnExit: Boolean = false): File =
    Files.createTempDirectory(prefix + (suffix ?: "")).toFile().also { if (deleteOnExit) it.deleteOnExit() }

  @JvmStatic fun loadFile(file: File): String = file.readText()
  @JvmStatic fun loadFile(file: File, encoding: java.nio.charset.Charset): String = file.readText(encoding)
  @JvmStatic fun loadFileBytes(file: File): ByteArray = file.readBytes()
  @JvmStatic fun writeToFile(file: File, text: String) { file.parentFile?.mkdirs(); file.writeText(text) }
  @JvmStatic fun writeToFile(file: File, bytes: ByteArray) { file.parentFile?.mkdirs(); file.writeBytes(bytes) }

  @JvmStatic fun delete(file: File): Boolean = file.deleteRecursively()
  @JvmStatic fun delete(path: Path) { path.toFile().deleteRecursively() }

  /** Deletes on a pooled thread. */
  @JvmStatic fun asyncDelete(file: File) { ApplicationManager.getApplication().executeOnPooledThread { file.deleteRecursively() } }

  @JvmStatic fun createDirectory(dir: File): Boolean = dir.isDirectory || dir.mkdirs()
  @JvmStatic @Throws(IOException::class) fun copy(from: File, to: File) { from.copyTo(to, true) }
  @JvmStatic fun rename(source: File, target: File) { source.renameTo(target) }

  @JvmStatic fun getExtension(name: String): String = name.substringAfterLast('.', "")
  @JvmStatic fun toSystemDependentName(path: String): String = path.replace('/', File.separatorChar).replace('\\', File.separatorChar)
  @JvmStatic fun toSystemIndependentName(path: String): String = path.replace('\\', '/')
  @JvmStatic fun exists(path: String?): Boolean = path != null && File(path).exists()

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

