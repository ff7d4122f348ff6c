/*
 * Joins option strings with commas and no spaces; an empty list gives an empty string.
 */
package com.intellij.profiler.ultimate.jfr.configuration

internal object CommaJoiner : (List<String>) -> String {
  override fun invoke(options: List<String>): String = options.joinToString(",")
}
