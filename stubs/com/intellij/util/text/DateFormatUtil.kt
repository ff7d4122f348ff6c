// Stand-in for the IntelliJ Platform: DateFormatUtil
package com.intellij.util.text

import java.text.DateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date

object DateFormatUtil {
  const val SECOND = 1000L
  const val MINUTE = 60 * SECOND
  const val HOUR = 60 * MINUTE

  @JvmStatic fun formatDateTime(time: Long): String = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(Date(time))
  @JvmStatic fun formatTime(time: Long): String = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(time))

  /** "Just now", "N minutes ago", "Today HH:MM", "Yesterday HH:MM", else date and time. */
  @JvmStatic fun formatPrettyDateTime(time: Long): String {
    val delta = System.currentTimeMillis() - time
    if (delta in 0 until MINUTE) return "Just now"
    if (delta in MINUTE until HOUR) return "${delta / MINUTE} minute${if (delta / MINUTE == 1L) "" else "s"} ago"
    val day = Date(time).toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
    val today = LocalDate.now()
    return when (day) {
      today -> "Today " + formatTime(time)
      today.minusDays(1) -> "Yesterday " + formatTime(time)
      else -> formatDateTime(time)
    }
  }

}
