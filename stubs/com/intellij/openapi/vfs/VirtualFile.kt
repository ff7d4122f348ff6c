// Stand-in for the IntelliJ Platform: VirtualFile (a file of the local file system), LocalFileSystem, VfsUtil
package com.intellij.openapi.vfs

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Each lookup wraps the path in a new object, equal to others for the same path; the platform
 * keeps one VirtualFile per file.
 */
open class VirtualFile(private val file: Path) {
  val name: String get() = file.fileName?.toString() ?: file.toString()
  val path: String get() = file.toString().replace(File.separatorChar, '/')
  val url: String get() = "file://$path"
  val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
  val isDirectory: Boolean get() = Files.isDirectory(file)
  val parent: VirtualFile? get() = file.parent?.let { VirtualFile(it) }

  fun toNioPath(): Path = file

  override fun equals(other: Any?) = other is VirtualFile && other.file == file
  override fun hashCode() = file.hashCode()
  override fun toString() = url
}

open class LocalFileSystem {
  fun findFileByPath(path: String): VirtualFile? = findFileByNioFile(Paths.get(path))
  fun findFileByIoFile(file: File): VirtualFile? = findFileByNioFile(file.toPath())
  fun findFileByNioFile(file: Path): VirtualFile? = if (Files.exists(file)) VirtualFile(file.toAbsolutePath().normalize()) else null

  companion object {
    private val instance = LocalFileSystem()
    @JvmStatic fun getInstance(): LocalFileSystem = instance
  }
}

