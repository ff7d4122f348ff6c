// Stand-in for the IntelliJ Platform: XmlStringUtil
package com.intellij.xml.util

object XmlStringUtil {
  @JvmStatic fun escapeString(str: String?): String = escapeString(str, false)
  @JvmStatic fun escapeString(str: String?, escapeWhiteSpace: Boolean): String {
    if (str == null) return ""
    val sb = StringBuilder(str.length)
    for (c in str) when (c) {
      '<' -> sb.append("&lt;")
      '>' -> sb.append("&gt;")
      '&' -> sb.append("&amp;")
      '"' -> sb.append("&quot;")
      '\'' -> sb.append("&#39;")
      ' ' -> sb.append(if (escapeWhiteSpace) "&nbsp;" else " ")
      '\n' -> sb.append(if (escapeWhiteSpace) "<br/>" else "\n")
      else -> sb.append(c)
    }
    return sb.toString()
  }
}
