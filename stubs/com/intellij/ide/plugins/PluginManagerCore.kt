// Stand-in for the IntelliJ Platform: PluginManagerCore (the plug-in runs as a built plug-in, not from the IDE's sources)
package com.intellij.ide.plugins

object PluginManagerCore {
  /**
   * Always false in this stub, while the platform works out how the IDE was started.
   */
  @JvmStatic fun isRunningFromSources(): Boolean = false
}
