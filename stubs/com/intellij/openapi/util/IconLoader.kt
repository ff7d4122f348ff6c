// Stand-in for the IntelliJ Platform: IconLoader (icons load from the classpath; disabled icons are greyed by Swing)
package com.intellij.openapi.util

import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.UIManager

object IconLoader {
  @JvmStatic
  fun getIcon(path: String, aClass: Class<*>): Icon =
    (aClass.getResource(path) ?: aClass.classLoader?.getResource(path.removePrefix("/")))?.let { ImageIcon(it) } ?: ImageIcon()

  @JvmStatic
  fun getDisabledIcon(icon: Icon): Icon = UIManager.getLookAndFeel().getDisabledIcon(null, icon) ?: icon
}
