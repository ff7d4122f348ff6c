// Stand-in for the IntelliJ Platform: ArrayUtil, PathUtil
package com.intellij.util

import java.io.File

object ArrayUtil {
  @JvmField val EMPTY_BYTE_ARRAY = ByteArray(0)
}

object PathUtil {
  @JvmStatic fun toSystemDependentName(path: String?): String = path.orEmpty().replace('/', File.separatorChar).replace('\\', File.separatorChar)
  @JvmStatic fun toSystemIndependentName(path: String?): String = path.orEmpty().replace('\\', '/')
  @JvmStatic fun getFileName(path: String): String = toSystemIndependentName(path).trimEnd('/').substringAfterLast('/')
  @JvmStatic fun getFileExtension(name: String): String? = name.substringAfterLast('.', "").ifEmpty { null }
  @JvmStatic fun getParentPath(path: String): String = toSystemIndependentName(path).trimEnd('/').substringBeforeLast('/', "")
  @JvmStatic fun getJarPathForClass(aClass: Class<*>): String = com.intellij.openapi.application.PathManager.getJarPathForClass(aClass)!!
}
