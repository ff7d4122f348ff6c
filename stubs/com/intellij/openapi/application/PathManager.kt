// Stand-in for the IntelliJ Platform: PathManager, the stand-in IDE's folders (home from `idea.home.path`, default ./build-ide)
package com.intellij.openapi.application

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

object PathManager {
  private fun dir(property: String, default: () -> Path): String {
    val path = System.getProperty(property)?.let { Paths.get(it) } ?: default()
    Files.createDirectories(path)
    return path.toAbsolutePath().normalize().toString()
  }

  @JvmStatic fun getHomePath(): String = dir("idea.home.path") { Paths.get("build-ide") }
  @JvmStatic fun getLibPath(): String = dir("idea.lib.path") { Paths.get(getHomePath(), "lib") }
  @JvmStatic fun getBinPath(): String = dir("idea.bin.path") { Paths.get(getHomePath(), "bin") }
  @JvmStatic fun getConfigPath(): String = dir("idea.config.path") { Paths.get(getHomePath(), "config") }
  @JvmStatic fun getSystemPath(): String = dir("idea.system.path") { Paths.get(getHomePath(), "system") }
  @JvmStatic fun getLogPath(): String = dir("idea.log.path") { Paths.get(getSystemPath(), "log") }
  @JvmStatic fun getTempPath(): String = dir("idea.temp.path") { Paths.get(getSystemPath(), "tmp") }
  @JvmStatic fun getPluginsPath(): String = dir("idea.plugins.path") { Paths.get(getConfigPath(), "plugins") }
  @JvmStatic fun getOptionsPath(): String = dir("idea.options.path") { Paths.get(getConfigPath(), "options") }

  @JvmStatic fun getHomeDir(): Path = Paths.get(getHomePath())
  @JvmStatic fun getLibDir(): Path = Paths.get(getLibPath())
  @JvmStatic fun getConfigDir(): Path = Paths.get(getConfigPath())
  @JvmStatic fun getSystemDir(): Path = Paths.get(getSystemPath())
  @JvmStatic fun getLogDir(): Path = Paths.get(getLogPath())
  @JvmStatic fun getTempDir(): Path = Paths.get(getTempPath())

  /** The jar or folder [aClass] was loaded from. */
  @JvmStatic fun getJarPathForClass(aClass: Class<*>): String? =
    aClass.protectionDomain?.codeSource?.location?.let { Paths.get(it.toURI()).toString() }
}
