// Stand-in for the IntelliJ Platform: BrowserUtil (the desktop's browser, else xdg-open/open)
package com.intellij.ide

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import java.awt.Desktop
import java.net.URI

object BrowserUtil {
  @JvmStatic
  fun browse(url: String) {
    try {
      // Ignores any browser set in the IDE's settings, which the platform honors.
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) Desktop.getDesktop().browse(URI(url))
      else ProcessBuilder(if (SystemInfo.isMac) "open" else if (SystemInfo.isWindows) "explorer" else "xdg-open", url).start()
    }
    catch (e: Exception) {
      Logger.getInstance(BrowserUtil::class.java).warn("Cannot open $url", e)
    }
  }

  @JvmStatic fun browse(uri: URI) = browse(uri.toString())
  @JvmStatic fun open(path: String) = browse(java.io.File(path).toURI())
}
