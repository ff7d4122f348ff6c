// Stand-in for the IntelliJ Platform: WslPath
package com.intellij.execution.wsl

object WslPath {
  @JvmStatic fun isWslUncPath(path: String): Boolean =
    path.startsWith("\\\\wsl$\\", ignoreCase = true) || path.startsWith("\\\\wsl.localhost\\", ignoreCase = true)
}
