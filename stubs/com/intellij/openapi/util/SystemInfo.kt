// Stand-in for the IntelliJ Platform: SystemInfo/SystemInfoRt (the OS this JVM runs on)
package com.intellij.openapi.util

object SystemInfoRt {
  @JvmField val OS_NAME: String = System.getProperty("os.name")
  private val os = OS_NAME.lowercase()
  @JvmField val isWindows: Boolean = os.startsWith("windows")
  @JvmField val isMac: Boolean = os.startsWith("mac")
  @JvmField val isLinux: Boolean = os.startsWith("linux")
}

object SystemInfo {
  @JvmField val OS_NAME: String = SystemInfoRt.OS_NAME
  @JvmField val OS_ARCH: String = System.getProperty("os.arch")
  @JvmField val isWindows: Boolean = SystemInfoRt.isWindows
  @JvmField val isMac: Boolean = SystemInfoRt.isMac
  @JvmField val isLinux: Boolean = SystemInfoRt.isLinux
}
