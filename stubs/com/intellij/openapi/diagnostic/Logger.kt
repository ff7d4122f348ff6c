// Stand-in for the IntelliJ Platform: Logger (hands on to java.util.logging, which prints to stderr)
package com.intellij.openapi.diagnostic

import java.util.logging.Level

open class Logger(private val jul: java.util.logging.Logger) {
  open fun debug(message: String?) = jul.log(Level.FINE, message)
  open fun debug(t: Throwable?) = jul.log(Level.FINE, t?.message, t)
  open fun debug(message: String?, t: Throwable?) = jul.log(Level.FINE, message, t)
  open fun info(message: String?) = jul.log(Level.INFO, message)
  open fun info(t: Throwable) = jul.log(Level.INFO, t.message, t)
  open fun info(message: String?, t: Throwable?) = jul.log(Level.INFO, message, t)
  open fun warn(message: String?) = jul.log(Level.WARNING, message)
  open fun warn(t: Throwable) = jul.log(Level.WARNING, t.message, t)
  open fun warn(message: String?, t: Throwable?) = jul.log(Level.WARNING, message, t)
  open fun error(message: String?) = jul.log(Level.SEVERE, message)
  open fun error(t: Throwable) = jul.log(Level.SEVERE, t.message, t)
  open fun error(message: String?, t: Throwable?) = jul.log(Level.SEVERE, message, t)
  open fun error(message: String?, vararg details: String?) = jul.log(Level.SEVERE, message + details.joinToString("\n", "\n"))
  /**
   * The attachments are appended to the logged message text here, whereas the IntelliJ Platform
   * keeps them apart from the message for its error reporting.
   */
  open fun error(message: String?, t: Throwable?, vararg attachments: Attachment) =
    jul.log(Level.SEVERE, message + attachments.joinToString("") { "\n[${it.path}]\n${it.displayText}" }, t)

  companion object {
    init {
      // one line per record: time, level, category, message (unless the JVM was given a format)
      if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
        System.setProperty("java.util.logging.SimpleFormatter.format", "%1\$tT %4\$s %3\$s - %5\$s%6\$s%n")
      }
    }

    @JvmStatic
    fun getInstance(category: String): Logger = Logger(java.util.logging.Logger.getLogger(category.removePrefix("#")))

    @JvmStatic
    fun getInstance(cl: Class<*>): Logger = getInstance(cl.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
