// Stand-in for the IntelliJ Platform: DynamicBundle (messages from a resource bundle, {0} parameters by MessageFormat)
package com.intellij

import java.text.MessageFormat
import java.util.MissingResourceException
import java.util.ResourceBundle
import java.util.function.Supplier

open class DynamicBundle(private val pathToBundle: String) {
  /**
   * This loads the default locale only; the IntelliJ class also checks installed language-plugin
   * bundles.
   */
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(pathToBundle, java.util.Locale.getDefault(), javaClass.classLoader) }

  fun getMessage(key: String, vararg params: Any?): String {
    val value = try { bundle.getString(key) } catch (_: MissingResourceException) { return "!$key!" }
    return if (params.isNotEmpty() && value.contains('{')) MessageFormat.format(value, *params) else value
  }

  fun getLazyMessage(key: String, vararg params: Any?): Supplier<String> = Supplier { getMessage(key, *params) }
}
