// Stand-in for the IntelliJ Platform: PathsList (a class path)
package com.intellij.util

import java.io.File

class PathsList {
  private val paths = LinkedHashSet<String>()

  val pathsString: String get() = paths.joinToString(File.pathSeparator)
  val isEmpty: Boolean get() = paths.isEmpty()

  fun add(path: String) { if (path.isNotEmpty()) paths.add(path) }
  fun addAll(list: List<String>) = list.forEach(::add)
  /** Adds every entry of a path string separated by [File.pathSeparator]. */
  fun addAllFiles(pathString: String) = pathString.split(File.pathSeparator).forEach(::add)
  fun clear() = paths.clear()

  override fun toString() = pathsString
}
