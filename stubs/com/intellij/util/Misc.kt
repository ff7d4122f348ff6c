// Stand-in for the IntelliJ Platform: ArrayUtil, PathUtil
package com.intellij.util

import java.io.File

object ArrayUtil {
  @JvmField val EMPTY_BYTE_ARRAY = ByteArray(0)
}

object PathUtil {
  @JvmStatic fun toSystemDependentName(path: String?): String = path.orEmpty().replace('/', File.separatorChar).replace('\\', File.separatorChar)
}
