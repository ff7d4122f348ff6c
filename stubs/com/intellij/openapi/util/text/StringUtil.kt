// Stand-in for the IntelliJ Platform: StringUtil
package com.intellij.openapi.util.text

import java.util.Locale

object StringUtil {
  @JvmStatic fun nullize(s: String?): String? = if (s.isNullOrEmpty()) null else s
  @JvmStatic fun notNullize(s: String?): String = s ?: ""

  @JvmStatic fun getQualifiedName(packageName: String?, className: String): String =
    if (packageName.isNullOrEmpty()) className else "$packageName.$className"

  @JvmStatic fun lastIndexOf(s: CharSequence, c: Char, start: Int, end: Int): Int {
    for (i in minOf(end, s.length) - 1 downTo maxOf(start, 0)) if (s[i] == c) return i
    return -1
  }

  @JvmStatic fun unquoteString(s: String): String = unquoteString(s, '"')
  @JvmStatic fun unquoteString(s: String, quote: Char): String =
    if (s.length >= 2 && s.first() == quote && s.last() == quote) s.substring(1, s.length - 1) else s

  /**
   * Lines are split without trimming, so splitByLines and splitByLinesDontTrim give the same
   * result here; the platform's splitByLines also drops spaces around line breaks.
   */
  @JvmStatic fun splitByLines(s: String): Array<String> = splitByLines(s, true)
  @JvmStatic fun splitByLines(s: String, excludeEmptyStrings: Boolean): Array<String> =
    s.split("\r\n", "\n", "\r").let { lines -> if (excludeEmptyStrings) lines.filter { it.isNotEmpty() } else lines }.toTypedArray()
  @JvmStatic fun splitByLinesDontTrim(s: String): Array<String> = splitByLines(s, true)

  @JvmStatic fun isJavaIdentifierStart(c: Char): Boolean = Character.isJavaIdentifierStart(c)

  /** At most [maxLength] chars: the start, `…`, then the last [suffixLength] chars. */
  @JvmStatic fun shortenTextWithEllipsis(text: String, maxLength: Int, suffixLength: Int): String {
    if (text.length <= maxLength) return text
    val prefixLength = maxLength - suffixLength - 1
    return text.substring(0, prefixLength) + "\u2026" + text.substring(text.length - suffixLength)
  }

  /** 1.23 MB style, powers of 1024. */
  @JvmStatic fun formatFileSize(fileSize: Long): String = formatFileSize(fileSize, " ")
  @JvmStatic fun formatFileSize(fileSize: Long, unitSeparator: String): String {
    val units = arrayOf("B", "KB", "MB", "GB", "TB", "PB", "EB")
    if (fileSize < 1024) return "$fileSize${unitSeparator}B"
    var size = fileSize.toDouble()
    var rank = 0
    while (size >= 1024 && rank < units.size - 1) { size /= 1024; rank++ }
    val text = String.format(Locale.US, "%.2f", size).trimEnd('0').trimEnd('.')
    return text + unitSeparator + units[rank]
  }

  @JvmStatic fun formatDuration(millis: Long): String {
    val parts = listOf(86_400_000L to "d", 3_600_000L to "h", 60_000L to "m", 1000L to "s")
    var rest = millis
    val result = parts.mapNotNull { (unit, name) -> (rest / unit).takeIf { it > 0 }?.also { rest %= unit }?.let { "$it $name" } }
    return if (result.isEmpty()) "$millis ms" else result.joinToString(" ") + if (rest > 0 && result.size < 2) " $rest ms" else ""
  }

  @JvmStatic fun escapeXmlEntities(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
