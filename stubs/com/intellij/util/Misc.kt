// Stand-in for the IntelliJ Platform: ArrayUtil, PathUtil
package com.intellij.util

import java.io.File

object ArrayUtil {
  @JvmField val EMPTY_BYTE_ARRAY = ByteArray(0)
  @JvmField val EMPTY_INT_ARRAY = IntArray(0)
  @JvmField val EMPTY_LONG_ARRAY = LongArray(0)
  @JvmField val EMPTY_STRING_ARRAY = arrayOf<String>()
  @JvmField val EMPTY_OBJECT_ARRAY = arrayOf<Any>()
  @JvmStatic fun toStringArray(collection: Collection<String>?): Array<String> = collection?.toTypedArray() ?: EMPTY_STRING_ARRAY
}

object PathUtil {
  @JvmStatic fun toSystemDependentName(path: String?): String = path.orEmpty().replace('/', File.separatorChar).replace('\\', File.separatorChar)
  @JvmStatic fun toSystemIndependentName(path: String?): String = path.orEmpty().replace('\\', '/')
  @JvmStatic fun getFileName(path: String): String = toSystemIndependentName(path).trimEnd('/').substringAfterLast('/')
  @JvmStatic fun getFileExtension(name: String): String? = name.substringAfterLast('.', "").ifEmpty { null }
  @JvmStatic fun getParentPath(path: String): String = toSystemIndependentName(path).trimEnd('/').substringBeforeLast('/', "")
  @JvmStatic fun getJarPathForClass(aClass: Class<*>): String = com.intellij.openapi.application.PathManager.getJarPathForClass(aClass)!!
}
