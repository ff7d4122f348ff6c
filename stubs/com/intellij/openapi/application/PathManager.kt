// Stand-in for the IntelliJ Platform: PathManager, the stand-in IDE's folders (home from `idea.home.path`, default ./build-ide)
package com.intellij.openapi.application

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

object PathManager {
  private fun dir(property: String, default: () -> Path): String {
    val path = System.getProperty(property)?.let { Paths.get(it) } ?: default()
    // Creates the folder when it is missing, which the platform's path getters do not do.
    Files.createDirectories(path)
    return path.toAbsolutePath().normalize().toString()
  }

  @JvmStatic fun getHomePath(): String = dir("idea.home.path") { Paths.get("build-ide") }
  @JvmStatic fun getLibPath(): String = dir("idea.lib.path") { Paths.get(getHomePath(), "lib") }
  @JvmStatic fun getConfigPath(): String = dir("idea.config.path") { Paths.get(getHomePath(), "config") }
  @JvmStatic fun getOptionsPath(): String = dir("idea.options.path") { Paths.get(getConfigPath(), "options") }
}
